/*
 * Stand-in for Ark's chat completions (POST /api/v3/chat/completions). It runs no model: the
 * answer is the last user message tidied (spaces collapsed, first letter capitalised, closing
 * punctuation added), so a caller can tell the tidied text from the raw one.
 */
package stubs

import java.util.UUID
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

object ArkStandIn {
    fun dispatch(request: RecordedRequest): MockResponse {
        if (request.method != "POST" || request.path != "/api/v3/chat/completions") return error(404, "not found")
        if (request.getHeader("Authorization")?.removePrefix("Bearer ").isNullOrBlank()) return error(401, "missing API key")
        val body = runCatching { JSONObject(request.body.readUtf8()) }.getOrElse { return error(400, "invalid JSON") }
        val model = body.optString("model").ifBlank { return error(400, "missing model") }
        val messages = body.optJSONArray("messages") ?: JSONArray()
        val text = (messages.length() - 1 downTo 0).map { messages.getJSONObject(it) }
            .firstOrNull { it.optString("role") == "user" }?.optString("content") ?: return error(400, "no user message")
        // Any stream flag in the request is ignored: this stub always answers with one JSON body,
        // whereas Ark streams server-sent events when asked to.
        val message = JSONObject().put("role", "assistant").put("content", tidy(text))
        val choice = JSONObject().put("index", 0).put("message", message).put("finish_reason", "stop")
        val answer = JSONObject().put("id", UUID.randomUUID().toString()).put("model", model).put("choices", JSONArray().put(choice))
        return MockResponse().setHeader("Content-Type", "application/json").setBody(answer.toString())
    }

    private fun tidy(text: String): String {
        val words = text.trim().replace(Regex("\\s+"), " ").replaceFirstChar { it.uppercaseChar() }
        if (words.isEmpty() || words.last() in ".!?。！？") return words
        return words + if (words.last().code >= 0x2E80) "。" else "."
    }

    private fun error(code: Int, message: String) = MockResponse().setResponseCode(code)
        .setBody(JSONObject().put("error", JSONObject().put("message", message)).toString())
}
