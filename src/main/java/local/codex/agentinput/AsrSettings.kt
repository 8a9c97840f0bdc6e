/*
 * Groups the API key, resource id, endpoint and hotwords; bearerToken defaults to null.
 */
package local.codex.agentinput

data class AsrSettings(
    val apiKey: String,
    val resourceId: String,
    val endpoint: String,
    val hotwords: List<String>,
    val bearerToken: String? = null
)
