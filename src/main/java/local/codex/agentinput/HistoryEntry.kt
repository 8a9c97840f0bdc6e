/*
 * Defines one saved dictation record: its timing, text, processing state, error and audio file
 * name.
 */
package local.codex.agentinput

data class HistoryEntry(
    val id: String,
    val createdAt: Long,
    val duration: Double,
    val rawText: String,
    val finalText: String,
    val state: String,
    val error: String?,
    val audioFileName: String?,
)
