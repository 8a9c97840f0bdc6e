package local.codex.agentinput

import android.app.AlertDialog
import android.widget.EditText
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import stubs.StandIns

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @Before fun start() = StandIns.start()

    @Test
    fun plansComeFromTheService() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.click("我的")
        idleUntil { activity.shows("季卡") }
    }
}
