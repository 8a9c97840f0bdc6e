/*
 * The app's host here: Robolectric stands in for an Android device. The start command runs this
 * class alone (`mvn -B test -Dtest=AppHost`, outside the test run): it starts the stand-ins,
 * launches MainActivity as the launcher would, opens each tab and saves a picture of it to
 * target/screens/.
 */
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import java.io.File
import local.codex.agentinput.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
    @Test
    fun start() {
        StandIns.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.window.decorView
        val folder = File("target/screens").apply { mkdirs() }
        listOf("语音输入", "历史", "设置", "我的").forEachIndexed { index, tab ->
            buttons(root).first { it.text == tab }.performClick()
            repeat(20) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(100)
            }
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 2400)
            val picture = Bitmap.createBitmap(1080, 2400, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(picture))
            File(folder, "${index + 1}-$tab.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("[host] tab pictures saved in ${folder.absolutePath}")
    }

    private fun buttons(view: View): List<Button> = when (view) {
        is Button -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
        else -> emptyList()
    }
}
