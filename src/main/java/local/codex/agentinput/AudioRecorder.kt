/*
 * Captures 16 kHz mono 16-bit PCM on a background thread. Each block read goes to onChunk and is
 * also appended to one buffer. start() arms the shared running flag and launches the worker.
 * stop() clears the flag, shuts the AudioRecord down and returns everything captured with its
 * elapsed time. The captured buffer is written by the worker and read by stop(), so both access it
 * under its own lock.
 */
package local.codex.agentinput

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

class AudioRecorder(
    private val onChunk: (ByteArray) -> Unit
) {
    private val running = AtomicBoolean(false)
    private val captured = ByteArrayOutputStream()
    private var audioRecord: AudioRecord? = null
    private var worker: Thread? = null
    private var startedAtNanos: Long = 0L

    @SuppressLint("MissingPermission")
    fun start() {
        check(!running.get()) { "录音已经开始。" }
        captured.reset()

        val minBuffer = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        check(minBuffer > 0) { "无法获得麦克风缓冲区。" }

        // 16000 * 2 / 5 = 6400 bytes, which is 0.2 s of 16-bit mono audio; twice the platform
        // minimum wins when that is larger.
        val bufferSize = maxOf(minBuffer * 2, SAMPLE_RATE * 2 / 5)
        val record = AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            bufferSize
        )
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            error("无法初始化麦克风。")
        }

        audioRecord = record
        running.set(true)
        startedAtNanos = System.nanoTime()
        record.startRecording()
        worker = thread(name = "AgentInputRecorder") {
            // 3200 bytes = 1600 samples = 0.1 s per read at 16 kHz.
            val chunk = ByteArray(3200)
            while (running.get()) {
                val read = record.read(chunk, 0, chunk.size)
                if (read > 0) {
                    // The read array is reused, so each callback and buffer write gets its own
                    // trimmed copy.
                    val bytes = chunk.copyOf(read)
                    synchronized(captured) {
                        captured.write(bytes)
                    }
                    onChunk(bytes)
                }
            }
        }
    }

    fun stop(): CapturedRecording {
        // getAndSet means a repeated stop, or a stop without start, returns empty PCM and 0.0
        // seconds.
        if (!running.getAndSet(false)) {
            return CapturedRecording(ByteArray(0), 0.0)
        }
        // Stopping the record before joining lets the worker's blocking read return so it can see
        // running is false; runCatching swallows any stop failure.
        runCatching { audioRecord?.stop() }
        worker?.join(1000)
        audioRecord?.release()
        audioRecord = null
        worker = null

        // Elapsed wall-clock time since recording started, not a count derived from the captured
        // bytes.
        val durationSeconds = (System.nanoTime() - startedAtNanos) / 1_000_000_000.0
        val pcm = synchronized(captured) { captured.toByteArray() }
        return CapturedRecording(pcm, durationSeconds)
    }

    companion object {
        const val SAMPLE_RATE = 16000
    }
}
