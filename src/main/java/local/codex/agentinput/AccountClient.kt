package local.codex.agentinput

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

class AccountClient(context: Context) {
    private val store = SecureStore(context)
    private val main = Handler(Looper.getMainLooper())
    private val client = OkHttpClient.Builder().callTimeout(20, TimeUnit.SECONDS).build()
    val baseUrl = BuildConfig.ACCOUNT_API_BASE_URL.trimEnd('/')
    val isConfigured: Boolean get() = baseUrl.startsWith("https://")
    val token: String get() = store.get("account_token").orEmpty()
    val isLoggedIn: Boolean get() = token.isNotBlank()

    fun request(method: String, path: String, body: JSONObject = JSONObject(), completion: (Result<JSONObject>) -> Unit) {
        if (!isConfigured) return completion(Result.failure(IllegalStateException("")))
        val builder = Request.Builder().url(baseUrl + path)
        if (isLoggedIn) builder.header("Authorization", "Bearer $token")
        if (method == "GET") builder.get() else builder.method(method, body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
        client.newCall(builder.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                main.post { completion(Result.failure(IllegalStateException(""))) }
            }
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val result = runCatching {
                        val json = JSONObject(it.body?.string().orEmpty())
                        if (it.code == 401 && path == "/v1/me") clearSession()
                        if (!it.isSuccessful) error(json.optString("message", "服务暂不可用，请稍后重试"))
                        json
                    }
                    main.post { completion(result) }
                }
            }
        })
    }

    fun acceptSession(response: JSONObject) { store.put("account_token", response.getString("token")) }
    fun clearSession() { store.put("account_token", "") }
    fun logout(completion: () -> Unit) = request("POST", "/v1/auth/logout") { clearSession(); completion() }
}
