/*
 * Stand-in for the account and membership service at BuildConfig.ACCOUNT_API_BASE_URL (sign-in
 * and billing are not rebuilt). Users, sessions and emailed codes live in memory; an "email" is
 * printed to this process's output. It grants no membership and no trial: a payment order always
 * stays unpaid, so every user's membership stays expired.
 */
package stubs

import java.security.SecureRandom
import java.util.UUID
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

object AccountStandIn {
    private class User(val email: String, val username: String, var password: String, val createdAt: Long)

    private val users = mutableMapOf<String, User>()
    private val sessions = mutableMapOf<String, String>()
    private val codes = mutableMapOf<String, String>()
    private val inbox = mutableMapOf<String, String>()
    private val random = SecureRandom()
    private val emailPattern = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")

    /** The plans on sale, as `GET /v1/plans` lists them. */
    var plans: JSONArray = JSONArray()
        .put(plan("monthly", "月卡", 3888, 30))
        .put(plan("quarterly", "季卡", 9900, 90))
        .put(plan("yearly", "年卡", 39900, 365))

    /** The newest code emailed to [email], as its owner would read it. */
    @Synchronized
    fun mailedCode(email: String): String? = inbox[email.lowercase()]

    @Synchronized
    fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.path.orEmpty().removePrefix("/api")
        val body = runCatching { JSONObject(request.body.readUtf8()) }.getOrDefault(JSONObject())
        val email = body.optString("email").trim().lowercase()
        val password = body.optString("password")
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")
        val user = sessions[token]?.let { users[it] }
        return when ("${request.method} $path") {
            "GET /v1/config" -> ok(JSONObject().put("default_trial_days", 0))
            "GET /v1/plans" -> ok(JSONObject().put("plans", plans))
            "POST /v1/auth/register-code" -> when {
                !emailPattern.matches(email) -> fail(400, "邮箱格式不正确")
                email in users -> fail(409, "该邮箱已注册，请直接登录")
                else -> mail(email, "register", "注册")
            }
            "POST /v1/auth/register" -> when {
                email in users -> fail(409, "该邮箱已注册，请直接登录")
                !takeCode(email, "register", body) -> fail(400, "验证码错误或已失效")
                password.length < 8 -> fail(400, "密码至少 8 位")
                else -> User(email, body.optString("username").ifBlank { email.substringBefore('@') }, password, System.currentTimeMillis())
                    .also { users[email] = it }.let(::session)
            }
            "POST /v1/auth/login" -> users[email]?.takeIf { it.password == password }?.let(::session) ?: fail(401, "邮箱或密码错误")
            "GET /v1/me" -> user?.let { ok(profile(it)) } ?: unauthorized()
            "POST /v1/auth/logout" -> ok().also { sessions.remove(token) }
            "POST /v1/auth/reset-code" -> if (email in users) mail(email, "reset", "重置密码") else ok()
            "POST /v1/auth/reset" -> when {
                email !in users || !takeCode(email, "reset", body) -> fail(400, "验证码错误或已失效")
                else -> changePassword(users.getValue(email), password)
            }
            "POST /v1/auth/password" -> when {
                user == null -> unauthorized()
                user.password != body.optString("current_password") -> fail(400, "当前密码错误")
                else -> changePassword(user, password)
            }
            "POST /v1/payments" -> when {
                user == null -> unauthorized()
                (0 until plans.length()).none { plans.getJSONObject(it).optString("code") == body.optString("plan") } -> fail(400, "套餐不存在")
                else -> UUID.randomUUID().toString().let { order ->
                    ok(JSONObject().put("order_id", order).put("status", "unpaid").put("pay_url", "https://accounts.example/pay/$order"))
                }
            }
            else -> if (path.startsWith("/pay/")) {
                MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody("<p>订单未支付：此处不接入支付宝。</p>")
            } else {
                fail(404, "接口不存在")
            }
        }
    }

    private fun plan(code: String, title: String, cents: Int, days: Int) = JSONObject().put("code", code).put("title", title)
        .put("amount_text", String.format("%.2f", cents / 100.0)).put("amount_cents", cents).put("days", days)

    private fun mail(email: String, purpose: String, subject: String): MockResponse {
        val code = String.format("%06d", random.nextInt(1_000_000))
        codes["$purpose:$email"] = code
        inbox[email] = code
        println("[account stand-in] mail to $email: ${subject}验证码 $code")
        return ok()
    }

    private fun takeCode(email: String, purpose: String, body: JSONObject): Boolean =
        codes["$purpose:$email"] == body.optString("code").trim() && codes.remove("$purpose:$email") != null

    private fun changePassword(user: User, password: String): MockResponse {
        if (password.length < 8) return fail(400, "密码至少 8 位")
        user.password = password
        sessions.values.removeAll { it == user.email }
        return ok()
    }

    private fun session(user: User): MockResponse {
        val token = UUID.randomUUID().toString()
        sessions[token] = user.email
        return ok(JSONObject().put("token", token).put("user", JSONObject().put("username", user.username).put("email", user.email)))
    }

    private fun profile(user: User) = JSONObject().put("username", user.username).put("email", user.email)
        .put("membership", JSONObject().put("status", "expired").put("expires_at", user.createdAt))

    private fun unauthorized() = fail(401, "登录已失效，请重新登录")

    private fun ok(body: JSONObject = JSONObject().put("ok", true)) =
        MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun fail(code: Int, message: String) = ok(JSONObject().put("message", message)).setResponseCode(code)
}
