/*
 * Drives MainActivity under Robolectric across its four tabs. Each test checks what the screens
 * show and what ends up in AppConfig, SecureStore, HistoryStore and the agent_config preferences.
 * Every test gets a fresh activity from open(), which clicks a tab by its label through the
 * Support helpers, so the tab switch has run before any assertion. Saved state is checked twice:
 * first read back from the stores directly, then read from the views of a newly opened activity,
 * which shows that the screens load what was saved.
 */
package local.codex.agentinput

import android.content.Context
import android.widget.EditText
import android.widget.Switch
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * setup() takes the activity to its visible state before click(tab) looks for a button whose
     * text is exactly the tab label.
     */
    private fun open(tab: String) = Robolectric.buildActivity(MainActivity::class.java).setup().get().apply { click(tab) }

    /**
     * Gives the EditTexts in depth-first view order; the tests treat indexes 0 to 4 as the five
     * settings fields and index 5 as the vocabulary field.
     */
    private fun MainActivity.fields() = texts(window.decorView).filterIsInstance<EditText>()

    @Test
    fun startShowsTheTabsAndTheAccountScreen() {
        val activity = open("我的")
        listOf("语音输入", "历史", "设置", "我的").forEach { assertTrue(it, activity.shows(it)) }
        assertTrue(activity.shows("登录 / 注册"))
        assertTrue(activity.shows("选择套餐"))
    }

    @Test
    fun settingsAreSavedAndShownAgain() {
        val values = listOf("speech-key", "res-id", "wss://speech.example/asr", "ark-key", "model-x")
        val activity = open("设置")
        // zip stops at the shorter list, so only the first five fields are filled; the spaces
        // around each value check that saving trims them.
        activity.fields().zip(values).forEach { (field, value) -> field.setText(" $value ") }
        activity.click("保存设置")
        val saved = AppConfig(app).load()
        assertEquals(values, listOf(saved.speechApiKey, saved.resourceId, saved.speechEndpoint, saved.arkApiKey, saved.arkModelId))
        // The Ark key is expected in SecureStore, and the next line checks that the speech key is
        // not kept as a plain value in agent_config.
        assertEquals("ark-key", SecureStore(app).get("ark_api_key"))
        assertFalse(preferences().all.values.contains("speech-key"))
        // A second activity must load the trimmed values back into the same five fields.
        assertEquals(values, open("设置").fields().take(5).map { it.text.toString() })
    }

    @Test
    fun theLegacyResourceIdIsMigrated() {
        // The value is written with commit() before the activity exists, so the settings tab reads
        // it on load; the test expects it replaced by DEFAULT_RESOURCE_ID both on screen and in
        // storage.
        preferences().edit().putString("resource_id", "volc.seedasr.sauc.duration").commit()
        assertEquals(AppConfig.DEFAULT_RESOURCE_ID, open("设置").fields()[1].text.toString())
        assertEquals(AppConfig.DEFAULT_RESOURCE_ID, preferences().getString("resource_id", null))
    }

    @Test
    fun vocabularyIsSplitTrimmedAndDeduplicated() {
        val activity = open("设置")
        val field = activity.fields()[5]
        // ASCII commas, full-width commas, newlines, a blank line and padding all separate terms;
        // the second 豆包 is dropped and first-seen order is kept, which leaves three terms.
        field.setText(" 豆包, 方舟，豆包\n\n  Kotlin \n")
        activity.click("保存词汇")
        assertEquals("豆包\n方舟\nKotlin", field.text.toString())
        assertEquals(listOf("豆包", "方舟", "Kotlin"), AppConfig(app).load().vocabulary)
    }

    @Test
    fun hotwordsStopAtFiftyTermsOrAHundredCodePoints() {
        val config = AppConfig(app)
        // Sixty one-code-point terms are cut at the 50-term limit, long before 100 code points.
        assertEquals(50, config.asrHotwords(List(60) { "a" }).size)
        // Each term is three code points, so 33 terms make 99; a 34th would bring the total to
        // 102, past 100.
        assertEquals(33, config.asrHotwords(List(40) { "豆包词" }).size)
        // Counted in code points: 50 terms of two emoji are 100 code points but 200 chars.
        assertEquals(50, config.asrHotwords(List(50) { "\uD83D\uDE00\uD83D\uDE00" }).size)
    }

    @Test
    fun copyOnlySwitchIsSavedAndShownAgain() {
        val switch = texts(open("语音输入").window.decorView).filterIsInstance<Switch>().single()
        assertFalse(switch.isChecked)
        // The switch saves on the click alone, with no save button, and a newly opened activity
        // must show it checked.
        switch.performClick()
        assertTrue(AppConfig(app).load().copyOnly)
        assertTrue(texts(open("语音输入").window.decorView).filterIsInstance<Switch>().single().isChecked)
    }

    @Test
    fun historyListsEntriesNewestFirstAndPlaysTheirRecording() {
        val store = HistoryStore(app)
        // The empty recording is added and failed first, and the one-second recording is added
        // second, so it is the newer entry.
        store.fail(store.addRecording(CapturedRecording(ByteArray(0), 0.0)), "没有声音")
        store.complete(store.addRecording(CapturedRecording(ByteArray(32000), 1.0)), "raw words", "Final words.")
        // entries() is newest first, so this is the completed entry, the only one that has audio.
        val wav = store.audioFile(store.entries().first())!!
        // The media player shadow only accepts a data source that has media info registered, here
        // 1000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.path), ShadowMediaPlayer.MediaInfo(1000, 0))
        val players = mutableListOf<ShadowMediaPlayer>()
        // Every player the app creates is recorded, so the test can check that exactly one was
        // made.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        val activity = open("历史")
        val labels = texts(activity.window.decorView).map { it.text.toString() }
        // The completed entry's text must come before the failed entry's text in view order, which
        // means newest first.
        assertTrue(labels.indexOf("Final words.") < labels.indexOf("没有声音"))
        assertTrue(activity.shows("1.0 秒 · 已完成"))
        (texts(activity.window.decorView).first { it.text == "Final words." }.parent as View).performClick()
        // The row, which is the text's parent, was clicked; its single player must have started on
        // the wav file's path.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
        assertEquals(DataSource.toDataSource(wav.path), players.single().dataSource)
        (texts(activity.window.decorView).first { it.text == "没有声音" }.parent as View).performClick()
        // The failed entry has no recording, so clicking its row shows a toast and starts no
        // player.
        assertEquals("这条记录没有录音。", ShadowToast.getTextOfLatestToast())
    }

    /**
     * The settings test searches this preferences file for a plain speech key, and the migration
     * test seeds and reads it directly.
     */
    private fun preferences() = app.getSharedPreferences("agent_config", Context.MODE_PRIVATE)
}
