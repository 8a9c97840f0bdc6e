/*
 * Helpers for the Robolectric tests: a wait that idles the main looper, a depth-first collector of
 * every TextView under a view, and checks and clicks on an activity's widgets by their text.
 */
package local.codex.agentinput

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Runs the main looper (where OkHttp callbacks land) until [done] holds. */
fun idleUntil(seconds: Int = 20, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        // fail throws, so the loop ends once the deadline passes while done is still false.
        if (System.currentTimeMillis() > end) fail("timed out")
        Thread.sleep(20)
    }
}

/**
 * Buttons are TextViews too, so click() can filter this same list.
 */
fun texts(view: View): List<TextView> = when (view) {
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    is TextView -> listOf(view)
    else -> emptyList()
}

fun Activity.shows(text: String) = texts(window.decorView).any { it.text.toString().contains(text) }

fun Activity.click(text: String) {
    texts(window.decorView).filterIsInstance<Button>().first { it.text.toString() == text }.performClick()
    // Idling runs what the click posted, so its effects are visible once click returns.
    shadowOf(Looper.getMainLooper()).idle()
}
