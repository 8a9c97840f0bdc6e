/*
 * The title, price and number of days come from the launching intent's extras, shown as empty
 * strings and 0 days when absent. Only the plan code is sent to /v1/payments, together with the
 * alipay channel.
 */
package local.codex.agentinput

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import org.json.JSONObject

/**
 * Pays for the plan that AccountScreen passes: the account service answers with Alipay's cashier
 * URL, which is opened in the browser or Alipay.
 */
class PaymentActivity : Activity() {
    private lateinit var ui: AppUi
    private lateinit var account: AccountClient
    private lateinit var payButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = AppUi(this)
        account = AccountClient(this)
        val plan = intent.getStringExtra("plan").orEmpty()
        val page = ui.column().apply {
            setPadding(ui.dp(20), ui.dp(20), ui.dp(20), ui.dp(28))
            setBackgroundColor(ui.canvas)
        }
        ui.heading(page, "开通会员", "使用支付宝付款，到期不自动续费。")
        val card = ui.card()
        card.addView(ui.label(intent.getStringExtra("title").orEmpty(), 20f, bold = true))
        card.addView(ui.label("¥" + intent.getStringExtra("amount").orEmpty(), 28f, ui.red, true), ui.params(top = 8))
        card.addView(ui.label("${intent.getIntExtra("days", 0)} 天", 14f, ui.muted), ui.params(top = 4))
        payButton = ui.button("支付宝支付", true) { pay(plan) }
        card.addView(payButton, ui.params(top = 18))
        card.addView(ui.label("付款完成后回到“我的”刷新会员状态。", 13f, ui.muted), ui.params(top = 10))
        page.addView(card)
        setContentView(page)
    }

    private fun pay(plan: String) {
        // The button is disabled while the request runs so that repeated taps can't send it twice.
        // The callback re-enables it after both success and failure.
        payButton.isEnabled = false
        account.request("POST", "/v1/payments", JSONObject().put("plan", plan).put("channel", "alipay")) { result ->
            payButton.isEnabled = true
            // The returned URL opens in whichever app handles it. Membership status isn't checked
            // here; the account tab refreshes it.
            result.onSuccess { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it.getString("pay_url")))) }
            result.onFailure { ui.toast(it.message ?: "支付请求失败，请稍后再试") }
        }
    }
}
