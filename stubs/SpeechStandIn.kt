/*
 * Stand-in for Doubao's streaming speech recogniser (wss://openspeech.bytedance.com/api/v3/sauc/...).
 * It speaks the binary frame protocol of DoubaoAsrClient over a WebSocket and hands the PCM to
 * Debian's pocketsphinx (English, 16 kHz 16-bit mono) for the transcript; a hotword of the session
 * request replaces the recognised word it matches. A bearer token (the account's licence path) is
 * always refused with 402, a missing API key gets 401, and what it can't take gets an error frame.
 */
package stubs

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlin.concurrent.thread
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

object SpeechStandIn {
    private val resourceIds = setOf("volc.bigasr.sauc.duration", "volc.bigasr.sauc.concurrent")

    fun dispatch(request: RecordedRequest): MockResponse = when {
        request.path?.startsWith("/api/v3/sauc/") != true -> MockResponse().setResponseCode(404)
        request.getHeader("Authorization") != null -> MockResponse().setResponseCode(402).setBody("{\"message\":\"licence refused\"}")
        request.getHeader("X-Api-Key").isNullOrBlank() -> MockResponse().setResponseCode(401).setBody("{\"message\":\"missing X-Api-Key\"}")
        else -> MockResponse().withWebSocketUpgrade(Session(request.getHeader("X-Api-Resource-Id").orEmpty()))
    }

    private class Session(private val resourceId: String) : WebSocketListener() {
        private val pcm = ByteArrayOutputStream()
        private var sessionId: String? = null
        private var hotwords = emptyList<String>()
        private var partialAt = 0
        @Volatile private var partialRunning = false

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            runCatching { handle(webSocket, bytes.toByteArray()) }.onFailure { error(webSocket, 45000001, "invalid frame: ${it.message}") }
        }

        private fun handle(webSocket: WebSocket, data: ByteArray) {
            val buffer = ByteBuffer.wrap(data)
            buffer.position((data[0].toInt() and 0x0F) * 4)
            val event = buffer.int
            val frameSession = if (event == 1 || event == 2) null else String(ByteArray(buffer.int).also { buffer.get(it) })
            val raw = ByteArray(buffer.int).also { buffer.get(it) }
            val payload = if (data[2].toInt() and 0x0F == 1) GZIPInputStream(ByteArrayInputStream(raw)).use { it.readBytes() } else raw
            when (event) {
                1 -> if (resourceId in resourceIds) send(webSocket, 50, "", JSONObject())
                    else error(webSocket, 45000030, "resource $resourceId is not granted")
                100 -> {
                    val request = JSONObject(String(payload))
                    val audio = request.getJSONObject("audio")
                    if (audio.optString("format") != "pcm" || audio.optInt("rate") != 16000 || audio.optInt("bits") != 16 || audio.optInt("channel") != 1) {
                        return error(webSocket, 45000010, "only 16 kHz 16-bit mono PCM is taken")
                    }
                    val context = request.getJSONObject("request").optJSONObject("corpus")?.optString("context")
                    val list = context?.let { JSONObject(it).getJSONArray("hotwords") } ?: JSONArray()
                    hotwords = (0 until list.length()).map { list.getJSONObject(it).getString("word") }
                    sessionId = frameSession
                    send(webSocket, 150, frameSession.orEmpty(), JSONObject())
                }
                200 -> {
                    if (frameSession == null || frameSession != sessionId) return error(webSocket, 45000002, "audio before the session started")
                    val size = synchronized(pcm) { pcm.write(payload); pcm.size() }
                    if (size - partialAt >= 32000 && !partialRunning) {
                        partialAt = size
                        partialRunning = true
                        val audio = synchronized(pcm) { pcm.toByteArray() }
                        thread { runCatching { send(webSocket, 451, frameSession, result(recognize(audio))) }; partialRunning = false }
                    }
                }
                102 -> {
                    val audio = synchronized(pcm) { pcm.toByteArray() }
                    if (audio.isEmpty()) return error(webSocket, 45000003, "no audio in this session")
                    val text = runCatching { recognize(audio) }.getOrElse { return error(webSocket, 55000000, "recogniser failed: ${it.message}") }
                    send(webSocket, 152, frameSession.orEmpty(), result(text))
                    sessionId = null
                    webSocket.close(1000, null)
                }
                else -> error(webSocket, 45000001, "unknown event $event")
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = Unit

        private fun recognize(audio: ByteArray): String {
            val file = File.createTempFile("speech", ".raw")
            try {
                file.writeBytes(audio)
                val process = ProcessBuilder("pocketsphinx_continuous", "-infile", file.path, "-logfn", "/dev/null")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start()
                val words = process.inputStream.bufferedReader().readText().trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
                check(process.waitFor() == 0) { "pocketsphinx exited with ${process.exitValue()}" }
                return words.joinToString(" ") { word -> hotwords.firstOrNull { it.equals(word, ignoreCase = true) } ?: word }
            } finally {
                file.delete()
            }
        }

        private fun result(text: String) = JSONObject().put("result", JSONObject().put("text", text)
            .put("utterances", JSONArray().put(JSONObject().put("text", text).put("definite", true))))

        private fun send(webSocket: WebSocket, event: Int, session: String, payload: JSONObject) {
            val compressed = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(payload.toString().toByteArray()) } }.toByteArray()
            val sessionBytes = session.toByteArray()
            val frame = ByteBuffer.allocate(16 + sessionBytes.size + compressed.size)
                .put(0x11).put(((9 shl 4) or 4).toByte()).put(0x11).put(0)
                .putInt(event).putInt(sessionBytes.size).put(sessionBytes).putInt(compressed.size).put(compressed)
            webSocket.send(frame.array().toByteString())
        }

        private fun error(webSocket: WebSocket, code: Int, message: String) {
            val text = JSONObject().put("error", message).toString().toByteArray()
            val frame = ByteBuffer.allocate(12 + text.size).put(0x11).put((15 shl 4).toByte()).put(0x10).put(0)
                .putInt(code).putInt(text.size).put(text)
            webSocket.send(frame.array().toByteString())
            webSocket.close(1000, null)
        }
    }
}
