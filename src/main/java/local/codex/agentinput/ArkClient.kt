/*
 * polish packs a fixed system instruction and the transcript into a two-message chat body and
 * sends it asynchronously through a single OkHttp client, whose 60-second call timeout bounds the
 * whole call. The trimmed content of the first choice comes back on success. Network errors,
 * non-2xx statuses and unparsable bodies all come back as a failure through the same callback.
 */
package local.codex.agentinput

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
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tidies a transcript with an Ark chat model. The completion is always posted to the main thread.
 */
class ArkClient {
    private val main = Handler(Looper.getMainLooper())
    private val client = OkHttpClient.Builder().callTimeout(60, TimeUnit.SECONDS).build()

    fun polish(apiKey: String, modelId: String, text: String, vocabulary: List<String>, completion: (Result<String>) -> Unit) {
        val instruction = buildString {
            append("你是语音输入的文字整理助手。修正下面识别文本中的错别字、标点和口误，保持原意和原语言，只输出整理后的文本。")
            // The vocabulary goes into the same system instruction, joined with the Chinese
            // enumeration comma. An empty list adds nothing, so the instruction stays as it is.
            if (vocabulary.isNotEmpty()) append("常用词：").append(vocabulary.joinToString("、"))
        }
        val messages = JSONArray()
            .put(JSONObject().put("role", "system").put("content", instruction))
            .put(JSONObject().put("role", "user").put("content", text))
        val body = JSONObject().put("model", modelId).put("messages", messages)
        val request = Request.Builder()
            .url(AppConfig.DEFAULT_ARK_ENDPOINT)
            .header("Authorization", "Bearer $apiKey")
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                main.post { completion(Result.failure(IllegalStateException("文字整理失败：${e.message}"))) }
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val result = runCatching {
                        // The body is parsed before the status check so that an error response's
                        // error.message can be shown. A body that isn't JSON makes the constructor
                        // throw, and runCatching turns that into the failure.
                        val json = JSONObject(it.body?.string().orEmpty())
                        if (!it.isSuccessful) error("文字整理失败：" + (json.optJSONObject("error")?.optString("message") ?: "HTTP ${it.code}"))
                        // Only the first choice is read. A missing or empty choices array throws
                        // here, which also becomes a failure.
                        json.getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content").trim()
                    }
                    main.post { completion(result) }
                }
            }
        })
    }
}
