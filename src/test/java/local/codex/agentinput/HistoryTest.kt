/*
 * These tests check HistoryStore's startup recovery and cleanup on the files under
 * filesDir/history. A pending PCM journal with no active owner becomes a failed entry with a
 * playable WAV, while an active journal is left alone. Entries older than 30 days lose both their
 * record and their audio. Updates for unknown ids change nothing.
 */
package local.codex.agentinput

import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val history get() = File(app.filesDir, "history")

    @Test
    fun aJournalLeftByACrashBecomesAFailedEntryWhileAnActiveOneIsLeftAlone() {
        // Creating the journal registers its id in RecordingJournal's active set, so the store
        // built below must not recover it.
        val active = HistoryStore(app).newRecordingJournal().apply { append(ByteArray(3200)) }
        val crashed = UUID.randomUUID().toString()
        File(history, "pending/$crashed.pcm").writeBytes(ByteArray(6400))
        val store = HistoryStore(app)
        val entry = store.entries().single()
        assertEquals(listOf(crashed, "failed", "录音异常中断，已恢复原始录音；可点按播放。"), listOf(entry.id, entry.state, entry.error))
        // The file size is the 44-byte WAV header plus the 6400 recovered PCM bytes.
        assertEquals(44L + 6400, store.audioFile(entry)!!.length())
        assertFalse(File(history, "pending/$crashed.pcm").exists())
        assertTrue(File(history, "pending/${active.id}.pcm").exists())
        // The recording is stored before the journal is finished, the same order as in
        // OverlayService. Afterwards the pending file is gone and the new entry is listed first.
        store.addRecording(CapturedRecording(ByteArray(3200), 0.1), active)
        active.finish()
        assertFalse(File(history, "pending/${active.id}.pcm").exists())
        assertEquals(active.id, store.entries().first().id)
    }

    @Test
    fun cleanupDropsEntriesPast30DaysAndUnknownIdsAreIgnored() {
        val day = 24L * 60 * 60 * 1000
        fun entry(id: String, age: Long) = JSONObject().put("id", id).put("createdAt", System.currentTimeMillis() - age)
            .put("duration", 1.0).put("state", "completed").put("audioFileName", "$id.wav")
        File(history, "recordings").mkdirs()
        File(history, "recordings/old.wav").writeBytes(ByteArray(44))
        // The 29-day entry is kept and the 31-day entry dropped, which brackets the 30-day limit.
        File(history, "history.json").writeText(JSONArray().put(entry("recent", 29 * day)).put(entry("old", 31 * day)).toString())
        val store = HistoryStore(app)
        store.complete("unknown", "raw", "final")
        store.fail("unknown", "error")
        assertEquals(listOf("recent"), store.entries().map { it.id })
        assertFalse(File(history, "recordings/old.wav").exists())
    }
}
