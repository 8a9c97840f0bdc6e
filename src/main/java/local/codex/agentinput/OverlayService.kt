/*
 * This foreground service is declared with the microphone type and owns a floating window. Each
 * ACTION_TOGGLE start adds or removes the window, and removing it also stops the service. During
 * recording, each audio chunk goes both to a RecordingJournal and to DoubaoAsrClient. Stopping
 * saves the recording in HistoryStore and asks the recognizer to finish. The result, which may
 * even arrive before the stop, goes through deliver, which may polish it with ArkClient before it
 * is recorded in history and pasted or copied.
 */
package local.codex.agentinput

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The floating mic: tap to record, tap again to stop. The transcript (tidied by Ark when an Ark
 * key is set) is typed into the focused field of another app, or copied.
 */
class OverlayService : Service() {
    private lateinit var ui: AppUi
    private var overlay: LinearLayout? = null
    private var partialLabel: TextView? = null
    private var micButton: TextView? = null
    /**
     * This is a snapshot taken when recording starts. deliver uses it instead of reloading, so
     * settings edited during recognition don't affect the clip already in progress.
     */
    private var settings: AgentSettings? = null
    /**
     * recorder is non-null only while recording, and asr from start until deliver. journal lives
     * until the recording is stored, and entryId between stopping and delivery. onMicTapped
     * chooses its action from these fields.
     */
    private var recorder: AudioRecorder? = null
    private var asr: DoubaoAsrClient? = null
    private var journal: RecordingJournal? = null
    private var entryId: String? = null
    /**
     * This holds a recognizer result that arrived while still recording. It waits until
     * stopRecording has stored the audio and has an id to deliver it under.
     */
    private var earlyResult: Result<String>? = null
    /**
     * This is the latest partial transcript. fail stores it in history, so a failed clip keeps
     * what had already been heard.
     */
    private var partialText = ""

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        ui = AppUi(this)
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "语音悬浮窗", NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_mic)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("麦克风悬浮窗已开启")
            .build()
        // The three-argument startForeground with the microphone type exists from Android 10 on;
        // older versions use the plain call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_TOGGLE) {
            // The same action both shows and removes the window, so repeated shortcut launches
            // alternate between the two.
            if (overlay != null) removeOverlay() else showOverlay()
        }
        // With START_NOT_STICKY the system does not restart a killed service; a new toggle is
        // needed.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        closeOverlay()
        super.onDestroy()
    }

    private fun showOverlay() {
        // Without overlay permission the service stops itself at once, because it was started only
        // to show this window.
        if (!Settings.canDrawOverlays(this)) {
            ui.toast("请先在“语音输入”中允许显示悬浮窗。")
            stopSelf()
            return
        }
        val view = ui.column().apply { gravity = Gravity.CENTER_HORIZONTAL }
        val label = ui.label("", 14f, Color.WHITE).apply {
            setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(8))
            background = ui.round(ui.ink, 12)
            maxWidth = ui.dp(240)
            visibility = View.GONE
        }
        val button = ui.label("说话", 15f, Color.WHITE, true).apply {
            gravity = Gravity.CENTER
            setBackgroundResource(R.drawable.ic_mic)
            setOnClickListener { onMicTapped() }
        }
        view.addView(label, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { bottomMargin = ui.dp(8) })
        view.addView(button, LinearLayout.LayoutParams(ui.dp(72), ui.dp(72)))
        // FLAG_NOT_FOCUSABLE keeps the bubble from taking input focus, so the other app's field
        // stays focused for the paste.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply {
            // With END gravity, x counts inward from the right edge, so the bubble sits 12dp from
            // that edge, vertically centred.
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            x = ui.dp(12)
        }
        getSystemService(WindowManager::class.java).addView(view, params)
        overlay = view
        partialLabel = label
        micButton = button
    }

    private fun removeOverlay() {
        closeOverlay()
        // STOP_FOREGROUND_REMOVE also takes down the notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /** A recording still running is stopped first, so its audio reaches the history. */
    private fun closeOverlay() {
        if (recorder != null) stopRecording()
        overlay?.let { getSystemService(WindowManager::class.java).removeView(it) }
        overlay = null
    }

    private fun onMicTapped() {
        when {
            // While a previous clip is still being recognised, a tap only shows a toast. A new
            // recording can start only after deliver clears asr.
            recorder != null -> stopRecording()
            asr != null -> ui.toast("正在识别上一段语音…")
            else -> startRecording()
        }
    }

    private fun startRecording() {
        val config = AppConfig(this)
        val current = config.load()
        val account = AccountClient(this)
        // The account token is used only when no speech key is set and the user is logged in; a
        // configured key always wins.
        val bearerToken = if (current.speechApiKey.isBlank() && account.isLoggedIn) account.token else null
        val asrSettings = AsrSettings(current.speechApiKey, current.resourceId, current.speechEndpoint, config.asrHotwords(current.vocabulary), bearerToken)
        val newJournal = HistoryStore(this).newRecordingJournal()
        val client = DoubaoAsrClient()
        // This runs for each captured chunk. The journal write comes first, so the audio is kept
        // even when sending fails.
        val newRecorder = AudioRecorder { chunk ->
            newJournal.append(chunk)
            // A send on a closed connection throws; the recognizer reports that failure itself.
            runCatching { client.sendPcm(chunk) }
        }
        // Session state is set before client.start so that recognizer callbacks see this session's
        // settings and a cleared partialText and earlyResult.
        settings = current
        partialText = ""
        earlyResult = null
        asr = client
        journal = newJournal
        client.start(asrSettings, onPartial = { text ->
            partialText = text
            showStatus(text)
        }) { result -> onRecognized(result) }
        // If the mic can't start, the recognizer is cancelled and the journal is finished, which
        // deletes its file. No history entry is left, and recorder stays null so the next tap
        // tries again.
        runCatching { newRecorder.start() }.onFailure {
            client.cancel()
            newJournal.finish()
            asr = null
            journal = null
            ui.toast(it.message ?: "无法开始录音。")
            return
        }
        recorder = newRecorder
        micButton?.text = "停止"
        showStatus("正在听…")
    }

    private fun stopRecording() {
        val running = recorder ?: return
        // recorder is cleared first, so a re-entrant call from onRecognized or closeOverlay
        // returns at the guard above.
        recorder = null
        val recording = running.stop()
        // The recording is stored before the journal is finished. Finishing deletes the pending
        // PCM, so this order keeps the audio on disk at every moment.
        val id = HistoryStore(this).addRecording(recording, journal)
        journal?.finish()
        journal = null
        entryId = id
        micButton?.text = "识别中"
        // A result that came in during recording is delivered now under the new id, and finish is
        // never called on the recognizer.
        earlyResult?.let {
            earlyResult = null
            deliver(id, it)
            return
        }
        // If finish throws, that becomes a failed delivery. Otherwise the answer arrives later
        // through onRecognized.
        runCatching { asr?.finish() }.onFailure { deliver(id, Result.failure(it)) }
    }

    private fun onRecognized(result: Result<String>) {
        // A failure (or an answer) that comes while still recording ends the recording first.
        if (recorder != null) {
            // The result is stored before calling stopRecording, which picks it up and delivers it
            // under the fresh entry id.
            earlyResult = result
            stopRecording()
            return
        }
        // A result that arrives with no pending entry id is dropped.
        deliver(entryId ?: return, result)
    }

    private fun deliver(id: String, result: Result<String>) {
        asr = null
        entryId = null
        micButton?.text = "说话"
        val current = settings ?: return
        result.onFailure { fail(id, it.message ?: "语音识别失败。") }
        // When the Ark key is blank, polishing is skipped and the raw transcript serves as the
        // final text as well.
        result.onSuccess { raw ->
            if (current.arkApiKey.isBlank()) return@onSuccess insert(id, raw, raw, current)
            showStatus("正在整理文字…")
            ArkClient().polish(current.arkApiKey, current.arkModelId, raw, current.vocabulary) { polished ->
                polished.onSuccess { insert(id, raw, it, current) }
                polished.onFailure {
                    // When polishing fails, the raw transcript is saved as the partial text, so
                    // history keeps the recognised words even though nothing is pasted.
                    partialText = raw
                    fail(id, it.message ?: "文字整理失败。")
                }
            }
        }
    }

    private fun insert(id: String, raw: String, text: String, current: AgentSettings) {
        HistoryStore(this).complete(id, raw, text)
        showStatus("")
        // copyOnly skips pasting entirely. Otherwise pasting is tried first, and copying is the
        // fallback when pasteIntoFocusedField reports false.
        if (current.copyOnly) return copy(text)
        PasteAccessibilityService.pasteIntoFocusedField(text) { inserted -> if (!inserted) copy(text) }
    }

    private fun copy(text: String) {
        getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("语音输入", text))
        ui.toast("已复制到剪贴板")
    }

    private fun fail(id: String, message: String) {
        HistoryStore(this).fail(id, message, partialText)
        showStatus("")
        ui.toast(message)
    }

    private fun showStatus(text: String) {
        val label = partialLabel ?: return
        label.text = text
        // Passing an empty text hides the bubble, so callers clear it with showStatus("").
        label.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
    }

    companion object {
        const val ACTION_TOGGLE = "local.codex.agentinput.TOGGLE_OVERLAY"
        private const val CHANNEL_ID = "overlay"
        private const val NOTIFICATION_ID = 1
    }
}
