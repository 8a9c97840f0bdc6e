package local.codex.agentinput

import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The PCM of a running recording, appended to `<id>.pcm` and synced chunk by chunk, so that a
 * crash leaves it for HistoryStore to recover. Finishing it removes the file.
 */
class RecordingJournal private constructor(val id: String, private val file: File) {
    private val stream = FileOutputStream(file, true)
    private var finished = false

    @Synchronized
    fun append(pcm: ByteArray) {
        if (finished) return
        stream.write(pcm)
        stream.fd.sync()
    }

    @Synchronized
    fun finish() {
        if (finished) return
        finished = true
        runCatching { stream.close() }
        file.delete()
        activeIds.remove(id)
    }

    companion object {
        private val activeIds = ConcurrentHashMap.newKeySet<String>()

        fun create(dir: File): RecordingJournal {
            val id = UUID.randomUUID().toString()
            activeIds.add(id)
            return RecordingJournal(id, File(dir, "$id.pcm"))
        }

        fun isActive(id: String): Boolean = id in activeIds
    }
}
