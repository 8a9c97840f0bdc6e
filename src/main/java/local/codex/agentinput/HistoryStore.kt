/*
 * Keeps a newest-first list of dictation recordings in a JSON index, with each recording's audio
 * saved beside it as a WAV file. addRecording stores the audio and a processing entry, and
 * complete or fail later settle that entry by id. When the store is built, PCM journals left in
 * the pending directory become WAV files and failed entries. Processing entries that no caller in
 * this process is working on are also marked failed. Every index change rewrites the whole file
 * through a synced temporary file.
 */
package local.codex.agentinput

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class HistoryStore(context: Context) {
    private val root = File(context.filesDir, "history").apply { mkdirs() }
    private val recordings = File(root, "recordings").apply { mkdirs() }
    private val pending = File(root, "pending").apply { mkdirs() }
    private val index = File(root, "history.json")

    init {
        recoverInterruptedRecordings()
    }

    /**
     * The journal lives in the pending directory, and its id, passed back to addRecording, names
     * both the entry and the WAV so recovery can match them.
     */
    fun newRecordingJournal(): RecordingJournal =
        RecordingJournal.create(pending)

    @Synchronized
    fun addRecording(recording: CapturedRecording, journal: RecordingJournal? = null): String {
        cleanup()
        val id = journal?.id ?: UUID.randomUUID().toString()
        // Empty PCM gets no audio file, so audioFileName stays null.
        val fileName = if (recording.pcm.isNotEmpty()) "$id.wav" else null
        fileName?.let { writeDurably(File(recordings, it), wav(recording.pcm)) }
        val entries = readMutable()
        entries.add(0, HistoryEntry(id, System.currentTimeMillis(), recording.durationSeconds, "", "", "processing", null, fileName))
        write(entries)
        // Marking the id active keeps a store built later in this process from failing the entry
        // as interrupted.
        activeProcessingIds.add(id)
        return id
    }

    @Synchronized
    fun complete(id: String, rawText: String, finalText: String) {
        val entries = readMutable()
        val index = entries.indexOfFirst { it.id == id }
        // An unknown or already expired id is ignored.
        if (index < 0) return
        entries[index] = entries[index].copy(rawText = rawText, finalText = finalText, state = "completed", error = null)
        write(entries)
        activeProcessingIds.remove(id)
    }

    @Synchronized
    fun fail(id: String, message: String, partialText: String = "") {
        val entries = readMutable()
        val index = entries.indexOfFirst { it.id == id }
        if (index < 0) return
        // The partial text fills both text fields, so any recognised words remain visible.
        entries[index] = entries[index].copy(rawText = partialText, finalText = partialText, state = "failed", error = message)
        write(entries)
        activeProcessingIds.remove(id)
    }

    @Synchronized
    fun entries(): List<HistoryEntry> {
        cleanup()
        return readMutable()
    }

    fun audioFile(entry: HistoryEntry): File? =
        entry.audioFileName?.let { File(recordings, it) }?.takeIf { it.isFile }

    @Synchronized
    fun cleanup() {
        // RETENTION_MS is thirty days, 2,592,000,000 ms, so an entry is kept until now passes its
        // createdAt plus that.
        val cutoff = System.currentTimeMillis() - RETENTION_MS
        val entries = readMutable()
        val expired = entries.filter { it.createdAt < cutoff }
        expired.mapNotNull { it.audioFileName }.forEach { File(recordings, it).delete() }
        if (expired.isNotEmpty()) write(entries.filter { it.createdAt >= cutoff })
    }

    @Synchronized
    private fun recoverInterruptedRecordings() {
        val entries = readMutable()
        var changed = false
        val recovered = mutableListOf<File>()
        // Oldest journals go first and each new entry is inserted at index 0, so the newest
        // recovered entry ends up on top.
        pending.listFiles { file -> file.isFile && file.extension == "pcm" }
            ?.sortedBy { it.lastModified() }
            ?.forEach { journal ->
                val id = journal.nameWithoutExtension
                // Names that are not UUIDs, journals still in use and empty files are left in
                // place.
                if (runCatching { UUID.fromString(id) }.isFailure || RecordingJournal.isActive(id) ||
                    journal.length() == 0L
                ) return@forEach
                val audioFileName = "$id.wav"
                val audioFile = File(recordings, audioFileName)
                val index = entries.indexOfFirst { it.id == id }
                // Rebuild the WAV when the entry or its audio file is missing.
                if (index < 0 || !audioFile.isFile) {
                    // An unreadable or empty journal is skipped and kept, so a later start can try
                    // it again.
                    val pcm = runCatching { journal.readBytes() }.getOrNull()
                        .takeIf { it?.isNotEmpty() == true } ?: return@forEach
                    runCatching { writeDurably(audioFile, wav(pcm)) }.onFailure { return@forEach }
                    if (index < 0) {
                        // A zero modification time falls back to now. The duration assumes 32,000
                        // bytes per second, so 64,000 bytes give 2.0 seconds.
                        entries.add(0, HistoryEntry(id, journal.lastModified().takeIf { it > 0 } ?: System.currentTimeMillis(),
                            pcm.size / 32_000.0, "", "", "failed", recoveredRecordingMessage, audioFileName))
                    }
                    changed = true
                }
                // An existing entry stuck in processing was cut off, so it is failed and its audio
                // is kept.
                if (index >= 0 && entries[index].state == "processing") {
                    entries[index] = entries[index].copy(
                        state = "failed",
                        error = interruptedProcessingMessage,
                    )
                    changed = true
                }
                recovered += journal
            }
        // Processing entries without a journal are failed too, unless this process is still
        // working on them.
        for (index in entries.indices) {
            val entry = entries[index]
            if (entry.state == "processing" && entry.id !in activeProcessingIds) {
                entries[index] = entry.copy(
                    state = "failed",
                    error = interruptedProcessingMessage,
                )
                changed = true
            }
        }
        // If the index cannot be saved, the journals are kept so they can be rebuilt on the next
        // start.
        if (changed) runCatching { write(entries) }.onFailure { return }
        recovered.forEach(File::delete)
    }

    private fun readMutable(): MutableList<HistoryEntry> {
        // A missing index means an empty history, and any parse error also yields an empty list.
        if (!index.exists()) return mutableListOf()
        return runCatching {
            val array = JSONArray(index.readText())
            MutableList(array.length()) { position ->
                array.getJSONObject(position).run {
                    // A missing state reads as completed. Empty error or audio names read back as
                    // null, which matches how write stores nulls.
                    HistoryEntry(
                        getString("id"), getLong("createdAt"), getDouble("duration"),
                        optString("rawText"), optString("finalText"), optString("state", "completed"),
                        optString("error").ifEmpty { null }, optString("audioFileName").ifEmpty { null },
                    )
                }
            }
        }.getOrDefault(mutableListOf())
    }

    private fun write(entries: List<HistoryEntry>) {
        // Keep the previous index valid until a fully synced replacement is ready.
        val array = JSONArray().apply {
            entries.forEach { entry ->
                put(JSONObject().put("id", entry.id).put("createdAt", entry.createdAt)
                    .put("duration", entry.duration).put("rawText", entry.rawText)
                    .put("finalText", entry.finalText).put("state", entry.state)
                    .put("error", entry.error ?: "").put("audioFileName", entry.audioFileName ?: ""))
            }
        }
        val replacement = File(root, "history.tmp")
        writeDurably(replacement, array.toString(2).toByteArray())
        // If the rename fails, the index is written in place and the temporary file is removed.
        if (!replacement.renameTo(index)) {
            writeDurably(index, array.toString(2).toByteArray())
            replacement.delete()
        }
    }

    private fun writeDurably(file: File, bytes: ByteArray) {
        FileOutputStream(file).use { stream ->
            stream.write(bytes)
            // Syncing the descriptor pushes the bytes to storage before the stream closes.
            stream.fd.sync()
        }
    }

    private fun wav(pcm: ByteArray): ByteArray {
        // Builds a 44-byte header for mono 16-bit PCM. The RIFF size is the total length minus 8,
        // and the byte rate is fixed at 32000.
        val buffer = ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("RIFF".toByteArray()); buffer.putInt(36 + pcm.size); buffer.put("WAVEfmt ".toByteArray())
        buffer.putInt(16); buffer.putShort(1); buffer.putShort(1)
        buffer.putInt(AudioRecorder.SAMPLE_RATE); buffer.putInt(32000); buffer.putShort(2); buffer.putShort(16)
        buffer.put("data".toByteArray()).putInt(pcm.size); buffer.put(pcm)
        return buffer.array()
    }

    companion object {
        private const val RETENTION_MS = 30L * 24 * 60 * 60 * 1000
        private const val recoveredRecordingMessage = "录音异常中断，已恢复原始录音；可点按播放。"
        private const val interruptedProcessingMessage = "识别异常中断，原始录音已保留；可点按播放。"
        /**
         * Kept in the companion object, so it is shared by every store in the process.
         */
        private val activeProcessingIds = ConcurrentHashMap.newKeySet<String>()
    }
}
