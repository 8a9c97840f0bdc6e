package local.codex.agentinput

import android.app.AlertDialog
import android.content.Intent
import android.widget.EditText
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.AccountStandIn
import stubs.StandIns

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val email = "user${System.nanoTime()}@example.com"
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        StandIns.start()
        // setup runs the lifecycle through resume, so the tab row exists before the account title
        // is clicked.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.click("我的")
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun AlertDialog.fill(vararg values: String?) = apply {
        // Values are paired with the dialog's EditTexts in layout order. zip stops at the shorter
        // list, so passing fewer values leaves the later fields untouched.
        texts(window!!.decorView).filterIsInstance<EditText>().zip(values).forEach { (field, value) -> field.setText(value) }
    }

    /** Presses a dialog button and waits for the service's answer. */
    private fun AlertDialog.press(which: Int) {
        getButton(which).performClick()
        // The wait ends either when the dialog has closed or when the pressed button is enabled
        // again.
        idleUntil { !isShowing || getButton(which).isEnabled }
    }

    private fun register() {
        activity.click("登录 / 注册")
        dialog().fill(email, "secret123").press(AlertDialog.BUTTON_NEUTRAL)
        dialog().fill(AccountStandIn.mailedCode(email)).press(AlertDialog.BUTTON_POSITIVE)
        // A freshly registered account shows an expired membership, which marks the profile as
        // loaded.
        idleUntil { activity.shows("会员已到期") }
    }

    private fun logIn(password: String) {
        activity.click("登录 / 注册")
        dialog().fill(email, password).press(AlertDialog.BUTTON_POSITIVE)
        idleUntil { activity.shows(email) && activity.shows("会员已到期") }
    }

    private fun logOut() {
        activity.click("退出登录")
        idleUntil { activity.shows("未登录") }
    }

    @Test
    fun registerWithAnEmailedCode() {
        register()
        // The profile is expected to show the part of the email before the @.
        assertTrue(activity.shows(email.substringBefore('@')))
        assertTrue(AccountClient(app).isLoggedIn)
    }

    @Test
    fun logInShowsTheProfileAndLogOutEndsTheSession() {
        register()
        logOut()
        assertFalse(AccountClient(app).isLoggedIn)
        logIn("secret123")
        assertTrue(activity.shows("退出登录"))
    }

    @Test
    fun aSessionTheServiceNoLongerKnowsIsDropped() {
        register()
        SecureStore(app).put("account_token", "stale")
        activity.click("刷新会员状态")
        idleUntil { activity.shows("未登录") }
        assertFalse(AccountClient(app).isLoggedIn)
    }

    @Test
    fun aForgottenPasswordIsResetWithAnEmailedCode() {
        register()
        logOut()
        activity.click("忘记密码")
        dialog().fill(email).press(AlertDialog.BUTTON_POSITIVE)
        dialog().fill(AccountStandIn.mailedCode(email), "newsecret1").press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("密码已重置，请重新登录", ShadowToast.getTextOfLatestToast())
        logIn("newsecret1")
    }

    @Test
    fun changingThePasswordDropsTheSession() {
        register()
        activity.click("修改密码")
        dialog().fill("secret123", "newsecret1").press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("密码已修改，请重新登录", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.shows("未登录"))
        logIn("newsecret1")
    }

    @Test
    fun anInvalidEmailOrAShortPasswordIsRefusedBeforeAnyRequest() {
        activity.click("登录 / 注册")
        // An invalid email with the positive button, and a short password with the neutral one,
        // must both be refused before any request. The fields show errors, the dialog stays open,
        // and no code is mailed.
        val dialog = dialog().fill("not-an-email", "secret123")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        dialog.fill(email, "short").getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        val (emailField, passwordField) = texts(dialog.window!!.decorView).filterIsInstance<EditText>()
        assertEquals(listOf("请输入有效邮箱", "密码至少 8 位"), listOf(emailField.error, passwordField.error))
        assertTrue(dialog.isShowing)
        assertNull(AccountStandIn.mailedCode(email))
    }

    @Test
    fun plansFromTheServiceReplaceTheDefaultsAndInvalidOnesAreDropped() {
        // Waiting for 季卡 makes sure the initial plan list is drawn before it gets replaced.
        idleUntil { activity.shows("季卡") }
        val offered = AccountStandIn.plans
        try {
            // This list mixes a non-object entry, an empty code, a zero amount, zero days and a
            // repeated yearly code. Only 包月 and 全年 are expected to remain.
            AccountStandIn.plans = JSONArray().put("junk")
                .put(JSONObject().put("code", "").put("title", "无代码卡").put("amount_text", "1.00").put("amount_cents", 100).put("days", 30))
                .put(JSONObject().put("code", "free").put("title", "零元卡").put("amount_text", "0.00").put("amount_cents", 0).put("days", 30))
                .put(JSONObject().put("code", "monthly").put("title", "包月").put("amount_text", "10.00").put("amount_cents", 1000).put("days", 30))
                .put(JSONObject().put("code", "yearly").put("title", "包年").put("amount_text", "100.00").put("amount_cents", 10000).put("days", 0))
                .put(JSONObject().put("code", "yearly").put("title", "全年").put("amount_text", "100.00").put("amount_cents", 10000).put("days", 365))
            activity.click("刷新会员状态")
            idleUntil { activity.shows("全年") }
        } finally {
            AccountStandIn.plans = offered
        }
        listOf("季卡", "无代码卡", "零元卡", "包年").forEach { assertFalse(it, activity.shows(it)) }
        // The expected 20.00 equals twelve months of 包月 (12 × 10.00 = 120.00) minus 100.00 for 全年.
        assertTrue(activity.shows("比按月购买省 ¥20.00"))
    }

    @Test
    fun buyingAPlanOpensThePaymentScreenAndTheMembershipStaysUnpaid() {
        register()
        activity.click("立即开通")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(PaymentActivity::class.java.name, intent.component!!.className)
        assertEquals(listOf("monthly", "月卡", "38.88"), listOf("plan", "title", "amount").map { intent.getStringExtra(it) })
        val payment = Robolectric.buildActivity(PaymentActivity::class.java, intent).setup().get()
        assertTrue(payment.shows("¥38.88"))
        payment.click("支付宝支付")
        // The payment request is asynchronous, so the test waits until the cashier intent has been
        // recorded.
        idleUntil { shadowOf(payment).peekNextStartedActivity() != null }
        val cashier = shadowOf(payment).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, cashier.action)
        assertTrue(cashier.dataString, cashier.dataString!!.startsWith("https://accounts.example/pay/"))
        var me: JSONObject? = null
        AccountClient(app).request("GET", "/v1/me") { me = it.getOrThrow() }
        idleUntil { me != null }
        assertEquals("expired", me!!.getJSONObject("membership").getString("status"))
    }
}
