/*
 * Holds the PCM bytes and elapsed seconds returned by AudioRecorder.stop().
 */
package local.codex.agentinput

data class CapturedRecording(
    val pcm: ByteArray,
    val durationSeconds: Double
)
