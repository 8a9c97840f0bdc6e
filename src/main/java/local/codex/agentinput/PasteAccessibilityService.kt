/*
 * Lets other code insert text into whatever editable field another app has focused, and lets a
 * held hardware function key toggle the overlay service. The connected instance is published in
 * the companion's `active`, so `pasteIntoFocusedField` can reach it and call `insert`. `insert`
 * first tries the accessibility input method's connection on API 33 and up, then a set-text
 * action, then a paste action, on a node found by `findFocusedInput`. `onAccessibilityEvent` keeps
 * `lastFocusedInput` current so a field can still be found after focus moves to the overlay.
 */
package local.codex.agentinput

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.accessibilityservice.InputMethod
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import java.util.ArrayDeque

class PasteAccessibilityService : AccessibilityService() {
    /**
     * True from the first non-repeat ACTION_DOWN of the function key until its ACTION_UP or
     * service destruction; `longPressAction` checks it so a callback that runs after release does
     * nothing.
     */
    private var functionKeyDown = false

    /**
     * Set once per press when the overlay toggle fires, so one hold toggles at most once.
     */
    private var longPressTriggered = false

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Runs on the main looper LONG_PRESS_DELAY_MS after the key goes down; a release before then
     * removes it, so a short press toggles nothing. Failures from starting the service are logged,
     * not thrown.
     */
    private val longPressAction =
        Runnable {
            if (functionKeyDown && !longPressTriggered) {
                longPressTriggered = true
                Log.i(LOG_TAG, "vivo function-key long press: toggle overlay")
                val intent =
                    Intent(this, OverlayService::class.java)
                        .setAction(OverlayService.ACTION_TOGGLE)
                runCatching {
                    startForegroundService(intent)
                }.onFailure { error ->
                    Log.e(LOG_TAG, "Could not toggle overlay from function key", error)
                }
            }
        }

    override fun onCreate() {
        super.onCreate()
        Log.i(LOG_TAG, "Accessibility service created")
    }

    override fun onServiceConnected() {
        active = this
        // Adds click, text-change and selection-change events to the configured types so the
        // directly-editable branch of `onAccessibilityEvent` sees typing; FLAG_INPUT_METHOD_EDITOR
        // makes the system call `onCreateInputMethod`, and the key-filter flag lets `onKeyEvent`
        // receive keys.
        serviceInfo =
            serviceInfo.apply {
                eventTypes =
                    eventTypes or
                        AccessibilityEvent.TYPE_VIEW_CLICKED or
                        AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED or
                        AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    flags = flags or AccessibilityServiceInfo.FLAG_INPUT_METHOD_EDITOR
                }
                flags = flags or AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS
            }
        Log.i(LOG_TAG, "Accessibility service connected")
    }

    override fun onKeyEvent(event: KeyEvent): Boolean {
        // A key matches on either its key code or its scan code; every other key returns false and
        // reaches apps unchanged.
        if (event.keyCode != VIVO_FUNCTION_KEY_CODE && event.scanCode != VIVO_FUNCTION_KEY_SCAN_CODE) {
            return false
        }

        when (event.action) {
            KeyEvent.ACTION_DOWN -> {
                // Auto-repeat downs are consumed but do not re-arm the timer, so holding the key
                // schedules exactly one toggle.
                if (event.repeatCount == 0 && !functionKeyDown) {
                    Log.i(LOG_TAG, "vivo function-key down")
                    functionKeyDown = true
                    longPressTriggered = false
                    mainHandler.postDelayed(longPressAction, LONG_PRESS_DELAY_MS)
                }
                // Both down and up of the matched key return true, so the foreground app never
                // receives this key.
                return true
            }

            KeyEvent.ACTION_UP -> {
                Log.i(LOG_TAG, "vivo function-key up longPressTriggered=$longPressTriggered")
                mainHandler.removeCallbacks(longPressAction)
                functionKeyDown = false
                return true
            }

            else -> {
                return false
            }
        }
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        val node = event?.source ?: return
        // A node that is both editable and focused is taken as is for any event type; only focus
        // and window events trigger a tree search from the source.
        val eventNodeIsDirectlyEditable = node.isEditable && node.isFocused
        val focused =
            when {
                eventNodeIsDirectlyEditable -> node
                event.eventType == AccessibilityEvent.TYPE_VIEW_FOCUSED ||
                    event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED ||
                    event.eventType == AccessibilityEvent.TYPE_WINDOWS_CHANGED ->
                    findEditableFocus(node)
                else -> null
            }
        // Fields in this app's own package are skipped, so typing in the overlay never replaces
        // the remembered target in another app.
        if (focused != null && focused.packageName?.toString() != packageName) {
            lastFocusedInput = focused
        }
    }

    override fun onInterrupt() = Unit

    override fun onDestroy() {
        mainHandler.removeCallbacks(longPressAction)
        functionKeyDown = false
        // Cleared only if it still points here, so a newer connected instance is not unpublished
        // by an older one's teardown.
        if (active === this) active = null
        lastFocusedInput = null
        Log.i(LOG_TAG, "Accessibility service destroyed")
        super.onDestroy()
    }

    override fun onCreateInputMethod(): InputMethod {
        return InputMethod(this).also {
            accessibilityInputMethod = it
            Log.i(LOG_TAG, "Accessibility input method created")
        }
    }

    private fun insert(
        text: String,
        completion: (Boolean) -> Unit,
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Prefers the input method returned from `onCreateInputMethod`, then the platform's
            // `inputMethod`.
            val method = accessibilityInputMethod ?: inputMethod
            val connection = method?.currentInputConnection
            val started = method?.currentInputStarted == true
            val connectionAvailable = connection != null
            Log.i(
                LOG_TAG,
                "Input connection started=$started available=$connectionAvailable package=${method?.currentInputEditorInfo?.packageName}",
            )
            if (method != null && method.currentInputStarted && connection != null) {
                // newCursorPosition 1 puts the cursor just after the inserted text; `accepted` is
                // true whenever the call returns without throwing.
                val accepted =
                    runCatching { connection.commitText(text, 1, null) }
                        .onFailure { error ->
                            Log.e(LOG_TAG, "Input connection commit failed", error)
                        }.isSuccess
                Log.i(LOG_TAG, "Input connection commit accepted=$accepted")
                if (accepted) {
                    completion(true)
                    return
                }
            }
        }

        val target = findFocusedInput()
        if (target != null) {
            val oldText = target.text?.toString().orEmpty()
            val start = target.textSelectionStart
            val end = target.textSelectionEnd
            // Replaces the selection by rebuilding the whole text, e.g. "hello" with selection
            // 1..3 and text "XY" gives "h"+"XY"+"lo" = "hXYlo". A start of -1 or beyond the end
            // becomes the length, so text is appended; an end below the start collapses to the
            // start, inserting without deleting.
            val safeStart = if (start in 0..oldText.length) start else oldText.length
            val safeEnd = if (end in safeStart..oldText.length) end else safeStart
            val nextText = oldText.substring(0, safeStart) + text + oldText.substring(safeEnd)
            val args =
                Bundle().apply {
                    putCharSequence(
                        AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,
                        nextText,
                    )
                }
            val directAccepted = target.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)
            Log.i(LOG_TAG, "Direct insert package=${target.packageName} class=${target.className} accepted=$directAccepted")
            if (directAccepted) {
                completion(true)
                return
            }

            // ACTION_PASTE inserts whatever the clipboard holds; this method does not place `text`
            // there itself.
            val pasteAccepted = target.performAction(AccessibilityNodeInfo.ACTION_PASTE)
            Log.i(LOG_TAG, "Paste action package=${target.packageName} class=${target.className} accepted=$pasteAccepted")
            if (pasteAccepted) {
                completion(true)
                return
            }
        }

        Log.i(LOG_TAG, "No active input connection or actionable editable node")
        completion(false)
    }

    /**
     * Searches in order: input focus in the active window, a tree search of that window, every
     * window from highest layer down, then the remembered node, used only if `refresh` still finds
     * it and it is still editable.
     */
    private fun findFocusedInput(): AccessibilityNodeInfo? {
        rootInActiveWindow?.let { root ->
            root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)?.takeIf { it.isEditable }?.let { return it }
            findEditableFocus(root)?.let { return it }
        }

        windows
            .sortedByDescending { it.layer }
            .forEach { window ->
                val root = window.root ?: return@forEach
                root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)?.takeIf { it.isEditable }?.let { return it }
                findEditableFocus(root)?.let { return it }
            }

        val remembered = lastFocusedInput
        if (remembered != null && remembered.refresh() && remembered.isEditable) {
            Log.i(LOG_TAG, "Using remembered input package=${remembered.packageName} class=${remembered.className}")
            return remembered
        }

        return null
    }

    /**
     * Breadth-first, so the shallowest focused editable node wins. At most 512 nodes are
     * inspected, at most 128 children per node are read, and the queue stops growing at 512;
     * children that throw or are null are skipped.
     */
    private fun findEditableFocus(root: AccessibilityNodeInfo): AccessibilityNodeInfo? {
        val queue = ArrayDeque<AccessibilityNodeInfo>()
        queue.add(root)
        var inspected = 0

        while (queue.isNotEmpty() && inspected < MAX_SEARCH_NODES) {
            val node = queue.removeFirst()
            inspected += 1
            if (node.isEditable && node.isFocused) return node

            val childCount = node.childCount.coerceAtMost(MAX_CHILDREN_PER_NODE)
            for (index in 0 until childCount) {
                val child = runCatching { node.getChild(index) }.getOrNull() ?: continue
                if (queue.size < MAX_SEARCH_NODES) queue.addLast(child)
            }
        }

        return null
    }

    companion object {
        private const val MAX_CHILDREN_PER_NODE = 128
        private const val MAX_SEARCH_NODES = 512
        private const val VIVO_FUNCTION_KEY_CODE = 541
        private const val VIVO_FUNCTION_KEY_SCAN_CODE = 750
        private const val LONG_PRESS_DELAY_MS = 550L
        private const val LOG_TAG = "AgentPaste"

        @Volatile
        private var active: PasteAccessibilityService? = null

        fun isEnabled(context: Context): Boolean {
            // Requires both a live connected instance and the system's list of enabled services
            // naming this class; FEEDBACK_ALL_MASK asks for services of every feedback type.
            if (active == null) return false
            val manager = context.getSystemService(AccessibilityManager::class.java)
            return manager.isEnabled &&
                manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
                    .any {
                        it.resolveInfo.serviceInfo.name == PasteAccessibilityService::class.java.name
                    }
        }

        /**
         * Calls `completion` exactly once, synchronously on the caller's thread, with false when
         * no instance is connected or no insertion path was taken.
         */
        fun pasteIntoFocusedField(
            text: String,
            completion: (Boolean) -> Unit,
        ) {
            val service = active
            Log.i(LOG_TAG, "Insert requested serviceActive=${service != null}")
            if (service == null) {
                completion(false)
                return
            }
            service.insert(text, completion)
        }
    }

    private var accessibilityInputMethod: InputMethod? = null

    /**
     * Last focused editable node seen in another app's window, used only as the final fallback in
     * `findFocusedInput` and cleared in `onDestroy`.
     */
    private var lastFocusedInput: AccessibilityNodeInfo? = null
}
