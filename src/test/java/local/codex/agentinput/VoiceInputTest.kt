package local.codex.agentinput

import android.Manifest
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Looper
import android.view.KeyEvent
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import java.io.File
import java.nio.file.Files
import java.time.Duration
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import stubs.StandIns

@RunWith(RobolectricTestRunner::class)
class VoiceInputTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Each access builds a new AppConfig, so every load reads what was last saved.
     */
    private val config get() = AppConfig(app)
    private lateinit var feed: Feed

    /** The microphone: the test phrase once, then nothing. */
    class Feed(private val pcm: ByteArray) : ShadowAudioRecord.AudioRecordSource {
        /**
         * The field is volatile because the recorder reads it off the test thread, while the test
         * reads done and rewinds position.
         */
        @Volatile var position = 0
        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            // Hands out at most what was asked for; for example, 3200 bytes asked with 1000 left
            // gives 1000.
            val count = minOf(sizeInBytes, pcm.size - position)
            // When the phrase is used up, the method returns 0 after a 10 ms pause, which neither
            // blocks nor signals an error, so the recorder keeps running on silence until it is
            // stopped.
            if (count <= 0) return 0.also { Thread.sleep(10) }
            System.arraycopy(pcm, position, audioData, offsetInBytes, count)
            position += count
            return count
        }
        /**
         * Becomes true once the whole phrase has been read; speak() waits on it before tapping
         * stop.
         */
        val done get() = position == pcm.size
    }

    @Before
    fun setUp() {
        StandIns.start()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Overlay permission is granted so the overlay service can add its window.
        ShadowSettings.setCanDrawOverlays(true)
        feed = Feed(phrase)
        ShadowAudioRecord.setSource(feed)
    }

    private fun save(speechKey: String = "speech-key", resourceId: String = AppConfig.DEFAULT_RESOURCE_ID, arkKey: String = "", copyOnly: Boolean = false, endpoint: String = AppConfig.DEFAULT_SPEECH_ENDPOINT) =
        config.save(config.load().copy(speechApiKey = speechKey, resourceId = resourceId, arkApiKey = arkKey, copyOnly = copyOnly, vocabulary = listOf("Yes"), speechEndpoint = endpoint))

    /** The accessibility service connected, with a field of another app focused. */
    private fun focusFieldOfAnotherApp(): AccessibilityNodeInfo {
        val service = Robolectric.setupService(PasteAccessibilityService::class.java)
        // Robolectric has no accessibility connection: getServiceInfo() is null, so
        // onServiceConnected stops with an NPE after the service has registered itself.
        runCatching { service.call("onServiceConnected") }
        val field = AccessibilityNodeInfo.obtain().apply {
            packageName = "com.example.notes"
            isEditable = true
            isFocused = true
            text = "Note: "
            // performAction on an unsealed node throws, so the node is sealed as if the system had
            // delivered it, which lets the service set its text.
            setSealed(true)
        }
        shadowOf(service).setRootInActiveWindow(field)
        return field
    }

    /**
     * Gives the text of every ACTION_SET_TEXT the service performed on the node, in order.
     */
    private fun AccessibilityNodeInfo.typed(): List<String> = shadowOf(this).performedActionsWithArgs
        .filter { it.first == AccessibilityNodeInfo.ACTION_SET_TEXT }
        .map { it.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString() }

    /** The framework's calls into the service, which are protected. */
    private fun PasteAccessibilityService.call(name: String, vararg args: Any): Any? =
        PasteAccessibilityService::class.java.getDeclaredMethod(name, *args.map { it.javaClass }.toTypedArray())
            .apply { isAccessible = true }.invoke(this, *args)

    /**
     * The views added through the window manager, which are the overlay windows.
     */
    private fun overlayViews() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    /** From the app's start: the voice tab's toggle, then tap the mic, speak, tap again. */
    private fun speak(): HistoryEntry {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.click("开关麦克风悬浮窗")
        // Robolectric only records a started service, so the test builds OverlayService from the
        // captured intent and delivers onStartCommand itself.
        val intent = shadowOf(app).nextStartedService
        assertEquals(OverlayService.ACTION_TOGGLE, intent.action)
        Robolectric.buildService(OverlayService::class.java, intent).create().startCommand(0, 1)
        // The newest overlay window holds the mic button labelled 说话.
        val mic = texts(overlayViews().last()).first { it.text == "说话" }
        mic.performClick()
        // A refused connection ends the recording by itself.
        idleUntil { feed.done || mic.text != "停止" }
        // Taps stop only if the recording has not already ended.
        if (mic.text == "停止") mic.performClick()
        idleUntil(60) { HistoryStore(app).entries().first().state != "processing" }
        return HistoryStore(app).entries().first()
    }

    @Test
    fun speechIsTidiedAndTypedIntoTheFocusedFieldOfAnotherApp() {
        save(arkKey = "ark-key")
        val field = focusFieldOfAnotherApp()
        val entry = speak()
        assertEquals("completed", entry.state)
        // The hotword from the vocabulary reaches the recogniser and spells its word.
        assertEquals("Yes Yes Yes", entry.rawText)
        assertEquals("Yes Yes Yes.", entry.finalText)
        // Exactly one SET_TEXT is expected, and its value keeps the field's existing "Note: "
        // ahead of the new text.
        assertEquals(listOf("Note: " + entry.finalText), field.typed())
        assertNotNull(HistoryStore(app).audioFile(entry))
    }

    @Test
    fun copyOnlyPutsTheRawTextOnTheClipboard() {
        save(copyOnly = true)
        val field = focusFieldOfAnotherApp()
        val entry = speak()
        assertEquals(entry.rawText, entry.finalText)
        // Without an Ark key the final text is the raw text, and copy-only sends it to the
        // clipboard and types nothing into the field.
        assertEquals(entry.rawText, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertTrue(field.typed().isEmpty())
    }

    @Test
    fun recognitionFailuresEndTheEntryAsFailed() {
        save(speechKey = "")
        val unauthorised = speak()
        assertEquals("failed", unauthorised.state)
        // An empty speech key must end the entry with the login message.
        assertEquals("请在“我的”中登录后使用语音输入。", unauthorised.error)
        // The feed is shared across the three calls, so it is rewound before each further speak().
        feed.position = 0
        save(resourceId = "volc.unknown")
        val refused = speak()
        assertEquals("failed", refused.state)
        assertTrue(refused.error, refused.error!!.startsWith("豆包 API 错误 45000030"))
        feed.position = 0
        val closing = MockWebServer().apply {
            enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                // This server accepts the WebSocket upgrade and then closes normally straight
                // away, before any result is sent.
                override fun onOpen(webSocket: WebSocket, response: Response) { webSocket.close(1000, null) }
            }))
        }
        save(endpoint = closing.url("/").toString().replaceFirst("http", "ws"))
        val closed = speak()
        assertEquals("failed", closed.state)
        assertEquals("豆包连接已断开。", closed.error)
        closing.shutdown()
    }

    @Test
    fun audioSentBeforeTheSessionStartsIsQueued() {
        var result: Result<String>? = null
        val client = DoubaoAsrClient()
        // The client is used on its own here, with no hotwords, and the callback receives the
        // final transcript or the failure.
        client.start(AsrSettings("speech-key", AppConfig.DEFAULT_RESOURCE_ID, AppConfig.DEFAULT_SPEECH_ENDPOINT, emptyList())) { result = it }
        phrase.toList().chunked(3200).forEach { client.sendPcm(it.toByteArray()) }
        client.finish()
        idleUntil(60) { result != null }
        assertTrue(result!!.getOrThrow().isNotBlank())
    }

    @Test
    fun functionKeyLongPressTogglesTheOverlay() {
        val service = Robolectric.setupService(PasteAccessibilityService::class.java)
        // Sends a key event with code 541 and asserts that the service consumed it.
        fun key(action: Int) = assertEquals(true, service.call("onKeyEvent", KeyEvent(0, 0, action, 541, 0)))
        key(KeyEvent.ACTION_DOWN)
        key(KeyEvent.ACTION_UP)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // A press released before the second of idle time starts nothing.
        assertNull(shadowOf(service).nextStartedService)
        key(KeyEvent.ACTION_DOWN)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // A press held through the second of idle time sends ACTION_TOGGLE to OverlayService.
        assertEquals(OverlayService.ACTION_TOGGLE, shadowOf(service).nextStartedService.action)
        // Other keys are not consumed.
        assertEquals(false, service.call("onKeyEvent", KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)))
    }

    @Test
    fun theVoiceTabShowsWhetherTheServiceIsEnabled() {
        assertTrue(Robolectric.buildActivity(MainActivity::class.java).setup().get().shows("无障碍服务未开启"))
        // Connects the service, which registers itself, before the manager is set to report it as
        // enabled.
        focusFieldOfAnotherApp()
        val info = AccessibilityServiceInfo().apply {
            resolveInfo = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { name = PasteAccessibilityService::class.java.name } }
        }
        shadowOf(app.getSystemService(AccessibilityManager::class.java)).apply {
            setEnabled(true)
            setEnabledAccessibilityServiceList(listOf(info))
        }
        assertTrue(Robolectric.buildActivity(MainActivity::class.java).setup().get().shows("无障碍服务已开启"))
    }

    @Test
    fun launcherShortcutTogglesTheOverlay() {
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(OverlayService.ACTION_TOGGLE)).create().get()
        // With the toggle action, create() alone finishes the activity after it has asked for
        // OverlayService.
        assertTrue(activity.isFinishing)
        val intent = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(OverlayService::class.java, intent).create().startCommand(0, 1)
        // The first start command adds the overlay window.
        assertEquals(1, overlayViews().size)
        service.withIntent(intent).startCommand(0, 2)
        // A second command with the same intent removes the window again.
        assertTrue(overlayViews().isEmpty())
    }

    private companion object {
        /** "yes. yes. yes.", spoken by espeak-ng as 16 kHz 16-bit mono PCM. */
        val phrase: ByteArray by lazy {
            val dir = Files.createTempDirectory("phrase").toFile()
            // espeak-ng and sox must be on the PATH; check fails the lazy initialisation if either
            // exits non-zero.
            fun run(vararg command: String) = check(ProcessBuilder(*command).inheritIO().start().waitFor() == 0)
            run("espeak-ng", "-v", "en-us", "-w", "$dir/a.wav", "yes. yes. yes.")
            run("sox", "$dir/a.wav", "-r", "16000", "-c", "1", "-b", "16", "-t", "raw", "$dir/a.raw")
            // Being a lazy value in the companion object, the phrase is synthesised once and
            // shared by every test.
            File(dir, "a.raw").readBytes().also { dir.deleteRecursively() }
        }
    }
}
