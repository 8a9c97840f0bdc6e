/*
 * The app has one screen: a header, a row of four tab buttons and a content column inside a scroll
 * view. show rebuilds both the tab row and the content column whenever a tab is picked. Tabs 0 to
 * 2 are built here from AppConfig and HistoryStore. The account tab is handed to AccountScreen,
 * which is attached, detached and refreshed around those rebuilds. An intent carrying the overlay
 * toggle action never shows the screen; it starts OverlayService and finishes.
 */
package local.codex.agentinput

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : Activity() {
    private lateinit var ui: AppUi
    private lateinit var account: AccountScreen
    private lateinit var tabBar: LinearLayout
    private lateinit var content: LinearLayout
    /**
     * This is the index of the tab on display, starting on the voice tab (0). ACCOUNT_TAB marks
     * the tab owned by AccountScreen.
     */
    private var current = 0
    /**
     * At most one playback runs at a time, because play releases the previous player before making
     * a new one.
     */
    private var player: MediaPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning here leaves ui and account unset. The isFinishing check in onResume and the
        // isInitialized check in onDestroy guard against that.
        if (toggleRequested(intent)) return
        ui = AppUi(this)
        account = AccountScreen(this)
        val page = ui.column().apply {
            setPadding(ui.dp(20), ui.dp(20), ui.dp(20), ui.dp(28))
            setBackgroundColor(ui.canvas)
        }
        ui.heading(page, getString(R.string.app_name), "对着悬浮麦克风说话，文字直接输入到当前输入框。")
        tabBar = LinearLayout(this)
        content = ui.column()
        page.addView(tabBar)
        page.addView(content, ui.params(top = 18))
        setContentView(ScrollView(this).apply { addView(page) })
    }

    /**
     * If the activity is already running, a new toggle intent flips the overlay and finishes the
     * activity. Any other new intent is ignored.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        toggleRequested(intent)
    }

    override fun onResume() {
        super.onResume()
        if (isFinishing) return
        // The account tab is only refreshed. Every other tab is rebuilt through show, which reads
        // the permission, accessibility and history state again, for example after returning from
        // system settings. The first resume draws tab 0 this way.
        if (current == ACCOUNT_TAB) account.refresh() else show(current)
    }

    override fun onDestroy() {
        if (::account.isInitialized) account.dispose()
        player?.release()
        super.onDestroy()
    }

    /**
     * The launcher shortcut's intent toggles the mic overlay instead of opening the app.
     */
    private fun toggleRequested(intent: Intent?): Boolean {
        if (intent?.action != OverlayService.ACTION_TOGGLE) return false
        toggleOverlay()
        finish()
        return true
    }

    private fun toggleOverlay() {
        startForegroundService(Intent(this, OverlayService::class.java).setAction(OverlayService.ACTION_TOGGLE))
    }

    private fun show(tab: Int) {
        // The account view is detached before current changes, because after that the old tab can
        // no longer be identified.
        if (current == ACCOUNT_TAB) account.detach()
        current = tab
        tabBar.removeAllViews()
        // Each button gets weight 1 and zero width, so the four buttons share the row equally.
        // Every button after the first gets a 6dp left gap, and index == tab is passed only for
        // the chosen one.
        TAB_TITLES.forEachIndexed { index, title ->
            tabBar.addView(ui.button(title, index == tab) { show(index) }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                if (index > 0) leftMargin = ui.dp(6)
            })
        }
        content.removeAllViews()
        // Any index above 2, which in practice is ACCOUNT_TAB, is handed to AccountScreen.
        when (tab) {
            0 -> voiceTab()
            1 -> historyTab()
            2 -> settingsTab()
            else -> account.attach(content)
        }
    }

    private fun voiceTab() {
        val config = AppConfig(this)
        val service = ui.card()
        val enabled = PasteAccessibilityService.isEnabled(this)
        service.addView(ui.label(if (enabled) "无障碍服务已开启" else "无障碍服务未开启", 18f, bold = true))
        service.addView(ui.label("开启后识别结果会直接输入到其他应用的输入框；长按功能键可开关麦克风悬浮窗。", 13f, ui.muted), ui.params(top = 6))
        service.addView(ui.button("打开无障碍设置") { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }, ui.params(top = 12))
        content.addView(service, ui.params(bottom = 14))

        val mic = ui.card()
        // This button appears only while RECORD_AUDIO is not granted. It also asks for
        // POST_NOTIFICATIONS in the same request, under request code 1.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            mic.addView(ui.button("允许使用麦克风") {
                requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS), 1)
            }, ui.params(bottom = 8))
        }
        if (!Settings.canDrawOverlays(this)) {
            mic.addView(ui.button("允许显示悬浮窗") {
                startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
            }, ui.params(bottom = 8))
        }
        mic.addView(ui.button("开关麦克风悬浮窗", true) { toggleOverlay() })
        val copyOnly = Switch(this).apply {
            text = "仅复制到剪贴板，不自动输入"
            textSize = 14f
            setTextColor(ui.ink)
            isChecked = config.load().copyOnly
            // Each flip is written at once through config.setCopyOnly; no save button is involved.
            setOnCheckedChangeListener { _, checked -> config.setCopyOnly(checked) }
        }
        mic.addView(copyOnly, ui.params(top = 14))
        content.addView(mic)
    }

    private fun historyTab() {
        val store = HistoryStore(this)
        val entries = store.entries()
        // With an empty history only this placeholder shows, and the loop below adds nothing.
        if (entries.isEmpty()) content.addView(ui.label("还没有录音记录。", 14f, ui.muted))
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        entries.forEach { entry ->
            val card = ui.card()
            // Any state other than completed or failed is shown as still recognising.
            val state = when (entry.state) {
                "completed" -> "已完成"
                "failed" -> "失败"
                else -> "识别中"
            }
            // The %.1f format rounds the duration, so 2.46 seconds is displayed as 2.5 秒.
            val line = String.format(Locale.getDefault(), "%s · %.1f 秒 · %s", format.format(Date(entry.createdAt)), entry.duration, state)
            card.addView(ui.label(line, 13f, ui.muted))
            // The final text is preferred and a blank one falls back to the raw transcript. When
            // both are blank, no text line is added.
            val text = entry.finalText.ifBlank { entry.rawText }
            if (text.isNotBlank()) card.addView(ui.label(text, 16f), ui.params(top = 6))
            entry.error?.let { card.addView(ui.label(it, 13f, ui.red), ui.params(top = 6)) }
            // The audio file is looked up once per card, and the click handler below captures it.
            // A null file only produces a toast.
            val audio = store.audioFile(entry)
            card.addView(ui.label(if (audio != null) "点按播放录音" else "没有录音", 12f, ui.muted), ui.params(top = 6))
            card.setOnClickListener { if (audio != null) play(audio) else ui.toast("这条记录没有录音。") }
            content.addView(card, ui.params(bottom = 12))
        }
    }

    private fun play(file: File) {
        // Releasing first means tapping another card stops the recording that is already playing.
        player?.release()
        // prepare runs synchronously, so an unreadable file fails here. The toast is then shown
        // and player is left null.
        player = runCatching {
            MediaPlayer().apply {
                setDataSource(file.path)
                prepare()
                start()
            }
        }.onFailure { ui.toast("无法播放录音。") }.getOrNull()
    }

    private fun settingsTab() {
        val config = AppConfig(this)
        val settings = config.load()
        val card = ui.card()
        card.addView(ui.label("豆包语音识别", 17f, bold = true))
        val speechKey = settingField(card, "语音 API Key", settings.speechApiKey, password = true)
        val resourceId = settingField(card, "资源 ID", settings.resourceId)
        val endpoint = settingField(card, "识别服务地址", settings.speechEndpoint)
        card.addView(ui.label("方舟文字整理（可选）", 17f, bold = true), ui.params(top = 20))
        val arkKey = settingField(card, "方舟 API Key", settings.arkApiKey, password = true)
        val arkModel = settingField(card, "方舟模型 ID", settings.arkModelId)
        card.addView(ui.button("保存设置", true) {
            // Settings are reloaded at click time and only the five text fields are copied over.
            // That way a copyOnly or vocabulary change saved after this tab was drawn is not
            // overwritten.
            config.save(config.load().copy(
                speechApiKey = speechKey.text.toString(),
                resourceId = resourceId.text.toString(),
                speechEndpoint = endpoint.text.toString(),
                arkApiKey = arkKey.text.toString(),
                arkModelId = arkModel.text.toString(),
            ))
            ui.toast("设置已保存")
        }, ui.params(top = 16))
        content.addView(card, ui.params(bottom = 14))

        val words = ui.card()
        words.addView(ui.label("常用词汇", 17f, bold = true))
        words.addView(ui.label("每行一个，也可用逗号分隔；前 50 个会作为热词提高识别准确率。", 13f, ui.muted), ui.params(top = 6))
        val vocabulary = ui.field("例如：豆包\n方舟").apply {
            isSingleLine = false
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            minLines = 4
            gravity = Gravity.TOP
            setText(settings.vocabulary.joinToString("\n"))
        }
        words.addView(vocabulary, ui.params(top = 10))
        words.addView(ui.button("保存词汇", true) {
            // The normalised list is written back into the field, so it shows exactly what was
            // stored, and the toast reports how many words were kept.
            val normalized = config.normalizeVocabulary(vocabulary.text.toString())
            config.saveVocabulary(normalized)
            vocabulary.setText(normalized.joinToString("\n"))
            ui.toast("已保存 ${normalized.size} 个词")
        }, ui.params(top = 12))
        content.addView(words)
    }

    private fun settingField(card: LinearLayout, title: String, value: String, password: Boolean = false): EditText {
        card.addView(ui.label(title, 13f, ui.muted), ui.params(top = 12))
        // The EditText is returned so the save handler can read its text later.
        return ui.field(title, password).apply { setText(value) }.also { card.addView(it, ui.params(top = 6)) }
    }

    private companion object {
        /**
         * This is the index into TAB_TITLES that show hands to AccountScreen instead of building
         * itself.
         */
        const val ACCOUNT_TAB = 3
        val TAB_TITLES = listOf("语音输入", "历史", "设置", "我的")
    }
}
