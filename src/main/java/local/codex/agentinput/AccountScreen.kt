/*
 * Builds the "我的" account tab inside a host LinearLayout. It shows login state, membership status
 * and purchasable plans, and runs email login, registration, password reset and password change
 * through dialogs. All displayed state lives in fields, and every network callback updates those
 * fields and then calls render(), which rebuilds the whole view from nothing. attach() must supply
 * a container before anything appears. refresh() fires up to three GET requests, each guarded by
 * its own flag, and dispose() makes every later callback return without touching state.
 */
package local.codex.agentinput

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.text.InputType
import android.util.Patterns
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class AccountScreen(
    private val activity: Activity,
) {
    private val ui = AppUi(activity)
    private val account = AccountClient(activity)
    /**
     * While null, render() returns at once, but callbacks still update the fields, so the next
     * attach() shows the latest data.
     */
    private var root: LinearLayout? = null
    /**
     * Holds either the last /v1/me body or the "user" object returned by login or registration; it
     * is null when logged out or not yet loaded.
     */
    private var profile: JSONObject? = null
    /**
     * Each of these three flags allows one in-flight request per endpoint; callbacks clear their
     * flag before the disposed check so a later refresh() can run again.
     */
    private var loading = false
    private var configLoading = false
    private var plansLoading = false
    /**
     * Set only by dispose() and never reset; after that every request callback returns early and
     * refresh() does nothing.
     */
    private var disposed = false
    /**
     * Stays null unless the server reports a value in 1..3650, in which case render() shows the
     * day count to logged-out users.
     */
    private var defaultTrialDays: Int? = null
    /**
     * Starts with the built-in plans and is replaced only by a non-empty, fully validated server
     * list.
     */
    private var plans: List<Plan> = defaultPlans

    /**
     * Renders cached state first so the screen is filled before any response, then starts the
     * requests that will re-render it.
     */
    fun attach(view: LinearLayout) {
        root = view
        render()
        refresh()
    }

    /**
     * Unlike dispose(), in-flight callbacks still update fields after detach; only drawing stops.
     */
    fun detach() {
        root = null
    }

    fun dispose() {
        disposed = true
        root = null
    }

    /**
     * Clears and rebuilds every child view from the current fields, so any state change just needs
     * another call here.
     */
    private fun render() {
        val view = root ?: return
        view.removeAllViews()
        ui.heading(view, "我的", "管理账号和会员服务。")

        val accountCard = ui.card()
        // optString yields "" for a missing key; takeIf turns blank into null so the login-state
        // text is used instead.
        val name = profile?.optString("username")?.takeIf(String::isNotBlank)
            ?: if (account.isLoggedIn) "已登录" else "未登录"
        accountCard.addView(ui.label(name, 22f, bold = true))
        val email = profile?.optString("email")?.takeIf(String::isNotBlank)
            ?: "使用邮箱注册或登录"
        accountCard.addView(ui.label(email, 14f, ui.muted), ui.params(top = 8))
        if (!account.isLoggedIn) {
            accountCard.addView(ui.button("登录 / 注册", true) { authDialog() }, ui.params(top = 18))
            accountCard.addView(ui.button("忘记密码") { resetDialog() }, ui.params(top = 8))
        } else {
            accountCard.addView(ui.button("修改密码") { changePassword() }, ui.params(top = 18))
            accountCard.addView(
                ui.button("退出登录") {
                    // The logout callback clears the profile and re-renders; render() re-reads
                    // account.isLoggedIn to choose the buttons.
                    account.logout {
                        profile = null
                        render()
                    }
                },
                ui.params(top = 8),
            )
        }
        view.addView(accountCard, ui.params(bottom = 18))

        val membership = profile?.optJSONObject("membership")
        val status = membership?.optString("status").orEmpty()
        // expires_at is passed to Date(Long), so it is read as epoch milliseconds; 0 means no
        // expiry is known.
        val expiresAt = membership?.optLong("expires_at", 0L) ?: 0L
        val card = ui.card()
        card.background = ui.round(Color.rgb(255, 235, 237), 20)
        val headline = when (status) {
            "unlimited" -> "永久使用"
            "expired" -> "会员已到期"
            "trial" -> "免费试用中"
            else -> "牛牛会员"
        }
        card.addView(ui.label(headline, 20f, bold = true))
        // Branch order matters: "unlimited" wins over any date, a positive expiry wins over login
        // text, and the trial-day text only appears when logged out. For example, logged in with
        // loading true and no membership gives "正在查询会员状态…".
        val duration = when {
            status == "unlimited" -> "无到期时间"
            expiresAt > 0L -> "有效期至 " + SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(expiresAt))
            account.isLoggedIn -> if (loading) "正在查询会员状态…" else "会员状态待刷新"
            defaultTrialDays != null -> "新用户完成邮箱注册，可免费试用 ${defaultTrialDays} 天"
            else -> "完成邮箱注册即可免费试用"
        }
        card.addView(ui.label(duration, 14f, ui.muted), ui.params(top = 10))
        card.addView(ui.label("选择套餐", 17f, bold = true), ui.params(top = 22))
        plans.forEachIndexed { index, plan ->
            val monthlyCents = plans.firstOrNull { it.code == "monthly" }?.amountCents
            val saving = if (plan.code == "yearly" && monthlyCents != null) monthlyCents * 12 - plan.amountCents else 0
            card.addView(planCard(plan, saving), ui.params(top = if (index == 0) 12 else 10))
        }
        card.addView(
            ui.label("支付成功后会员有效期顺延；到期不自动续费。", 13f, ui.muted),
            ui.params(top = 14),
        )
        card.addView(ui.button("刷新会员状态") { refresh() }, ui.params(top = 10))
        view.addView(card)

        // This notice appears whenever the client is unconfigured; in that state plans and config
        // are never fetched and the defaults stay visible.
        if (!account.isConfigured) {
            view.addView(ui.label("账号与支付宝服务正在接入，暂未开放注册和扣款。", 13f, ui.muted), ui.params(top = 16))
        }
    }

    /**
     * Builds one plan row; the saving line is added only for a positive amount, so a yearly price
     * above twelve months shows nothing.
     */
    private fun planCard(plan: Plan, savingCents: Int): LinearLayout {
        val item = ui.column()
        item.setPadding(ui.dp(16), ui.dp(14), ui.dp(16), ui.dp(14))
        item.background = ui.round(Color.WHITE, 16)
        val top = LinearLayout(activity)
        top.gravity = Gravity.CENTER_VERTICAL
        val texts = ui.column()
        texts.addView(ui.label(plan.title, 16f, bold = true))
        texts.addView(ui.label("${plan.days} 天", 13f, ui.muted), ui.params(top = 4))
        // Zero width with weight 1 lets the title column take the spare space, which pushes the
        // price label to the right edge.
        top.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        top.addView(ui.label("¥" + plan.amountText, 24f, ui.red, true))
        item.addView(top)
        if (savingCents > 0) {
            // Converts cents to yuan with two decimals, for example 6756 becomes "比按月购买省 ¥67.56".
            val saving = String.format(Locale.getDefault(), "比按月购买省 ¥%.2f", savingCents / 100.0)
            item.addView(ui.label(saving, 12f, ui.red), ui.params(top = 6))
        }
        item.addView(ui.button("立即开通", true) { openPlan(plan) }, ui.params(top = 10))
        return item
    }

    /**
     * The extra keys plan, title, amount and days are what the started activity receives; renaming
     * any of them changes its input.
     */
    private fun openPlan(plan: Plan) {
        activity.startActivity(
            Intent(activity, PaymentActivity::class.java)
                .putExtra("plan", plan.code)
                .putExtra("title", plan.title)
                .putExtra("amount", plan.amountText)
                .putExtra("days", plan.days),
        )
    }

    /**
     * Skipped when unconfigured, already loading or disposed; a failed request leaves the current
     * list and does not re-render.
     */
    private fun loadPlans() {
        if (plansLoading || disposed || !account.isConfigured) return
        plansLoading = true
        account.request("GET", "/v1/plans") { result ->
            plansLoading = false
            if (disposed) return@request
            result.onSuccess { body ->
                body.optJSONArray("plans")?.let { array ->
                    val parsed = (0 until array.length()).mapNotNull { index ->
                        val value = array.optJSONObject(index) ?: return@mapNotNull null
                        val code = value.optString("code")
                        val title = value.optString("title")
                        val amount = value.optString("amount_text")
                        val cents = value.optInt("amount_cents", 0)
                        val days = value.optInt("days", 0)
                        // Entries missing code, title or amount text, or with non-positive cents
                        // or days, are dropped; for example amount_cents 0 removes that plan.
                        Plan(code, title, amount, cents, days).takeIf {
                            code.isNotBlank() && title.isNotBlank() && amount.isNotBlank() &&
                                cents > 0 && days > 0
                        }
                    }
                    // An empty or fully rejected list keeps the previous plans rather than showing
                    // no plans at all.
                    if (parsed.isNotEmpty()) {
                        plans = parsed
                        render()
                    }
                }
            }
        }
    }

    /**
     * Config and plans are requested even when logged out; /v1/me is requested only for a
     * logged-in user with no profile fetch already running.
     */
    fun refresh() {
        if (disposed) return
        refreshConfiguration()
        loadPlans()
        if (!account.isLoggedIn || loading || disposed) return
        loading = true
        account.request("GET", "/v1/me") { result ->
            loading = false
            if (disposed) return@request
            result.onSuccess { profile = it }
            // On failure the old profile is kept while still logged in, so stale membership stays
            // visible; it is cleared only if the client now reports logged out.
            result.onFailure {
                if (!account.isLoggedIn) profile = null
                ui.toast(it.message ?: "会员状态刷新失败")
            }
            // Runs on both outcomes so the "正在查询" text is replaced once loading is false.
            render()
        }
    }

    private fun refreshConfiguration() {
        if (configLoading || disposed || !account.isConfigured) return
        configLoading = true
        account.request("GET", "/v1/config") { result ->
            configLoading = false
            if (disposed) return@request
            // Out-of-range or missing values are ignored and keep any earlier trial-day count;
            // render() runs even on failure.
            result.onSuccess {
                val days = it.optInt("default_trial_days", 0)
                if (days in 1..3650) defaultTrialDays = days
            }
            render()
        }
    }

    /**
     * Gates the login and reset dialogs; it returns false with a toast when the client is
     * unconfigured.
     */
    private fun ready(): Boolean {
        if (account.isConfigured) return true
        ui.toast("账号与支付宝服务尚未上线，当前不会扣款。")
        return false
    }

    private fun form(): LinearLayout = ui.column().apply {
        setPadding(ui.dp(24), ui.dp(12), ui.dp(24), ui.dp(8))
    }

    private fun emailField(): EditText = ui.field("邮箱").apply {
        // Class text combined with the email variation requests an email-style keyboard.
        inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS or InputType.TYPE_CLASS_TEXT
    }

    private fun authDialog() {
        if (!ready()) return
        val layout = form()
        val email = emailField()
        val password = ui.field("密码（至少 8 位）", true)
        layout.addView(email)
        layout.addView(password, ui.params(top = 10))
        // Buttons get null listeners here and real ones in the show listener; clicks set that way
        // do not auto-dismiss the dialog, so failed validation keeps it open.
        val dialog = AlertDialog.Builder(activity)
            .setTitle("邮箱登录")
            .setView(layout)
            .setPositiveButton("登录", null)
            .setNegativeButton("取消", null)
            .setNeutralButton("注册新账号", null)
            .create()
        dialog.setOnShowListener {
            // The neutral button registers: it validates both fields, asks for an emailed code,
            // then passes the email and password in memory to the verification dialog.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                if (!validate(email, password)) return@setOnClickListener
                val value = email.text.toString().trim()
                val secret = password.text.toString()
                val button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                action(button, "/v1/auth/register-code", JSONObject().put("email", value)) {
                    dialog.dismiss()
                    verifyRegistration(value, secret)
                }
            }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                if (!validate(email, password)) return@setOnClickListener
                val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                val body = JSONObject()
                    .put("email", email.text.toString().trim())
                    .put("password", password.text.toString())
                // On login success the whole body goes to acceptSession, profile is seeded from
                // "user", and refresh() then fetches the full /v1/me data.
                action(button, "/v1/auth/login", body) {
                    account.acceptSession(it)
                    profile = it.optJSONObject("user")
                    dialog.dismiss()
                    render()
                    refresh()
                }
            }
        }
        dialog.show()
    }

    /**
     * This second dialog sends the registration with the code and ends the same way as login.
     */
    private fun verifyRegistration(email: String, password: String) {
        val layout = form()
        val code = ui.field("请输入邮箱中的验证码").apply {
            inputType = InputType.TYPE_CLASS_NUMBER
        }
        layout.addView(ui.label("验证码已发送到 $email", color = ui.muted))
        layout.addView(code, ui.params(top = 12))
        val dialog = AlertDialog.Builder(activity)
            .setTitle("验证邮箱并注册")
            .setView(layout)
            .setNegativeButton("取消", null)
            .setPositiveButton("完成注册", null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                val body = JSONObject()
                    .put("email", email)
                    .put("username", email.substringBefore('@').take(40))
                    .put("password", password)
                    .put("code", code.text.toString().trim())
                action(button, "/v1/auth/register", body) {
                    account.acceptSession(it)
                    profile = it.optJSONObject("user")
                    dialog.dismiss()
                    render()
                    refresh()
                }
            }
        }
        dialog.show()
    }

    /**
     * Only the email format is checked before asking for a reset code.
     */
    private fun resetDialog() {
        if (!ready()) return
        val email = emailField()
        val layout = form().apply { addView(email) }
        val dialog = AlertDialog.Builder(activity)
            .setTitle("通过邮箱找回密码")
            .setView(layout)
            .setNegativeButton("取消", null)
            .setPositiveButton("发送验证码", null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val value = email.text.toString().trim()
                if (!Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
                    email.error = "请输入有效邮箱"
                    return@setOnClickListener
                }
                val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                action(button, "/v1/auth/reset-code", JSONObject().put("email", value)) {
                    dialog.dismiss()
                    completeReset(value)
                }
            }
        }
        dialog.show()
    }

    private fun completeReset(email: String) {
        val layout = form()
        val code = ui.field("邮箱验证码").apply {
            inputType = InputType.TYPE_CLASS_NUMBER
        }
        val newPassword = ui.field("新密码（至少 8 位）", true)
        layout.addView(ui.label("如果邮箱已注册，你会收到重置验证码。", color = ui.muted))
        layout.addView(code, ui.params(top = 10))
        layout.addView(newPassword, ui.params(top = 10))
        val dialog = AlertDialog.Builder(activity)
            .setTitle("设置新密码")
            .setView(layout)
            .setNegativeButton("取消", null)
            .setPositiveButton("重置密码", null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Only password length is checked here; the code is sent as typed and left to the
                // server.
                if (newPassword.text.length < 8) {
                    newPassword.error = "密码至少 8 位"
                    return@setOnClickListener
                }
                val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                val body = JSONObject()
                    .put("email", email)
                    .put("code", code.text.toString())
                    .put("password", newPassword.text.toString())
                action(button, "/v1/auth/reset", body) {
                    // After a reset the local session is cleared, so the user has to log in again
                    // with the new password.
                    account.clearSession()
                    profile = null
                    dialog.dismiss()
                    ui.toast("密码已重置，请重新登录")
                    render()
                }
            }
        }
        dialog.show()
    }

    private fun changePassword() {
        val layout = form()
        val current = ui.field("当前密码", true)
        val next = ui.field("新密码（至少 8 位）", true)
        layout.addView(current)
        layout.addView(next, ui.params(top = 10))
        val dialog = AlertDialog.Builder(activity)
            .setTitle("修改密码")
            .setView(layout)
            .setNegativeButton("取消", null)
            .setPositiveButton("保存新密码", null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                if (next.text.length < 8) {
                    next.error = "密码至少 8 位"
                    return@setOnClickListener
                }
                val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                val body = JSONObject()
                    .put("current_password", current.text.toString())
                    .put("password", next.text.toString())
                action(button, "/v1/auth/password", body) {
                    // A successful change also drops the session and profile, showing the
                    // logged-out card.
                    account.clearSession()
                    profile = null
                    dialog.dismiss()
                    ui.toast("密码已修改，请重新登录")
                    render()
                }
            }
        }
        dialog.show()
    }

    /**
     * Disables the button until the response arrives to block duplicate submissions. It re-enables
     * the button unless disposed, then runs success only on a successful result or shows the error
     * message otherwise.
     */
    private fun action(button: Button, path: String, body: JSONObject, success: (JSONObject) -> Unit) {
        button.isEnabled = false
        account.request("POST", path, body) { result ->
            if (disposed) return@request
            button.isEnabled = true
            result.onSuccess { success(it) }
            result.onFailure { ui.toast(it.message ?: "请求失败，请稍后再试") }
        }
    }

    /**
     * Checks the email first and stops there, so at most one field shows an error at a time.
     */
    private fun validate(email: EditText, password: EditText): Boolean {
        if (!Patterns.EMAIL_ADDRESS.matcher(email.text.toString().trim()).matches()) {
            email.error = "请输入有效邮箱"
            return false
        }
        if (password.text.length < 8) {
            password.error = "密码至少 8 位"
            return false
        }
        return true
    }

    /**
     * amountText is shown after "¥" as-is, while amountCents drives the saving calculation; the
     * two are not cross-checked.
     */
    private data class Plan(
        val code: String,
        val title: String,
        val amountText: String,
        val amountCents: Int,
        val days: Int,
    )

    private companion object {
        /**
         * Shown until the server returns a valid plan list, and for good when the client is
         * unconfigured.
         */
        val defaultPlans = listOf(
            Plan("monthly", "月卡", "38.88", 3888, 30),
            Plan("yearly", "年卡", "399.00", 39900, 365),
        )
    }
}
