/*
 * Streams raw PCM audio to a speech-recognition service over one WebSocket, using a binary frame
 * format with gzip-compressed payloads, and delivers partial and final transcripts on the main
 * thread. start opens the socket, and onOpen sends a connection-start event. The server's
 * connection-started reply triggers a session-start, and session-started switches to streaming and
 * flushes any audio that sendPcm queued in the meantime. finish sends a finish-session event, and
 * the session-finished reply resolves the completion with the transcript. One lock guards every
 * field and is shared by caller threads and OkHttp listener threads; any error or server close
 * resets the state and posts a failure.
 */
package local.codex.agentinput

import android.os.Handler
import android.os.Looper
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

class DoubaoAsrClient {
    private val main = Handler(Looper.getMainLooper())
    /**
     * A read timeout of 0 turns off OkHttp's read timeout, so a silent stretch between transcripts
     * does not close the socket; only connecting is limited, to 15 seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()
    /**
     * Every mutable field below is touched only while holding this lock, and methods ending in
     * Locked assume the caller already holds it.
     */
    private val lock = Any()
    private var socket: WebSocket? = null
    private var settings: AsrSettings? = null
    private var sessionId: String = ""
    /**
     * Moves from idle to starting, streaming and finishing, and returns to idle on any reset;
     * sendPcm, finish and the listener branch on it.
     */
    private var state: String = "idle"
    private var pending = mutableListOf<ByteArray>()
    private var finishRequested: Boolean = false
    /**
     * Set by cancel and cleared only by the next start, so listener callbacks that arrive after a
     * cancel are ignored.
     */
    private var cancelled: Boolean = false
    /**
     * Holds the last non-empty partial transcript, which becomes the final text when the finishing
     * frame carries none.
     */
    private var latestTranscript: String = ""
    private var partial: ((String) -> Unit)? = null
    private var completion: ((Result<String>) -> Unit)? = null

    fun start(
        settings: AsrSettings,
        onPartial: (String) -> Unit = {},
        completion: (Result<String>) -> Unit,
    ) {
        synchronized(lock) {
            // Cancels any earlier socket and clears its callbacks, so a previous session's
            // completion is dropped without being invoked.
            cancelLocked()
            this.settings = settings
            this.partial = onPartial
            this.completion = completion
            this.sessionId = UUID.randomUUID().toString()
            state = "starting"
            cancelled = false

            val request = Request.Builder()
                .url(settings.endpoint)
                .apply {
                    // A bearer token replaces the key headers; without one, each connection gets a
                    // fresh request id that is separate from sessionId.
                    val bearer = settings.bearerToken
                    if (bearer != null) {
                        header("Authorization", "Bearer $bearer")
                    } else {
                        header("X-Api-Key", settings.apiKey)
                        header("X-Api-Resource-Id", settings.resourceId)
                        header("X-Api-Request-Id", UUID.randomUUID().toString())
                        header("X-Api-Sequence", "-1")
                    }
                }
                .build()
            socket = client.newWebSocket(request, Listener())
        }
    }

    fun sendPcm(data: ByteArray) {
        synchronized(lock) {
            // Audio is sent at once while streaming and queued while starting; in the idle and
            // finishing states it is dropped. A send failure here throws to the caller, since
            // nothing catches it.
            if (state == "streaming") {
                sendAudioLocked(data)
            } else if (state == "starting") {
                // The data is copied because the caller may reuse its buffer before the queue is
                // flushed.
                pending.add(data.copyOf())
            }
        }
    }

    fun finish() {
        synchronized(lock) {
            finishRequested = true
            // Before streaming, only the flag is set, and the SESSION_STARTED branch sends the
            // finish after flushing queued audio.
            if (state == "streaming") sendFinishLocked()
        }
    }

    fun cancel() {
        synchronized(lock) {
            cancelled = true
            cancelLocked()
        }
    }

    private inner class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(lock) {
                // This identity check turns callbacks from a replaced or reset socket into no-ops,
                // because resetLocked sets socket to null.
                if (socket !== webSocket || cancelled) return
                sendEventLocked(START_CONNECTION, sessionId = null, payload = connectionPayload())
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            synchronized(lock) {
                if (socket !== webSocket || cancelled) return
                // Parse errors, and the error() calls for server errors, all end the session
                // through failLocked.
                runCatching { handleFrameLocked(bytes.toByteArray()) }.onFailure { failLocked(it) }
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            synchronized(lock) {
                if (socket !== webSocket || cancelled || state == "idle") return
                // A response code exists only when the handshake received an HTTP response; 401
                // and 402 become user-facing messages, and anything else passes on the original
                // throwable.
                val error = when (response?.code) {
                    401 -> IllegalStateException("请在“我的”中登录后使用语音输入。")
                    402 -> IllegalStateException("试用或会员已到期，请在“我的”中开通会员。")
                    else -> t
                }
                failLocked(error)
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(lock) {
                // A close from the server before the session has finished ends it as a failure.
                if (socket !== webSocket || cancelled || state == "idle") return
                failLocked(IllegalStateException("豆包连接已断开。"))
            }
        }
    }

    /**
     * Reads a header sized in 4-byte units. Type-15 frames are turned into exceptions; for other
     * frames it reads the event, an optional session id and an optional payload. Example: the
     * leading bytes 0x11 0x94 0x11 0x00 give a 4-byte header, message type 9, flags 4 and a
     * gzip-compressed payload.
     */
    private fun handleFrameLocked(data: ByteArray) {
        require(data.size >= 4) { "豆包返回的数据太短。" }
        val messageType = (data[1].toInt() ushr 4) and 0x0F
        val flags = data[1].toInt() and 0x0F
        val compression = data[2].toInt() and 0x0F
        // Header size is given in 4-byte units in the low nibble of the first byte.
        val offset = (data[0].toInt() and 0x0F) * 4

        if (messageType == 15) {
            val buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
            buffer.position(offset)
            val code = buffer.int
            // The declared length is capped at the bytes left, so the read cannot run past the
            // frame; a frame too short for the two ints throws, and onMessage turns that into a
            // failure.
            val size = buffer.int.coerceAtMost(buffer.remaining())
            val payload = ByteArray(size).also { buffer.get(it) }
            val decoded = if (compression == 1) payload.gunzip() else payload
            error("豆包 API 错误 $code：${decoded.toString(Charsets.UTF_8)}")
        }

        // Only message types 9 and 11 carrying flag 4 are parsed further; all other frames are
        // skipped.
        if ((messageType != 9 && messageType != 11) || flags != 4) return

        val buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        buffer.position(offset)
        if (buffer.remaining() < 4) return
        val event = buffer.int

        val eventSessionId = if (buffer.remaining() >= 4) {
            val size = buffer.int
            // A negative or overlong session-id length drops the whole frame, whereas a bad
            // payload length only leaves payload null.
            if (size < 0 || size > buffer.remaining()) return
            ByteArray(size).also { buffer.get(it) }.toString(Charsets.UTF_8)
        } else {
            null
        }

        val payload = if (buffer.remaining() >= 4) {
            val size = buffer.int
            if (size < 0 || size > buffer.remaining()) {
                null
            } else {
                val raw = ByteArray(size).also { buffer.get(it) }
                (if (compression == 1) raw.gunzip() else raw).toString(Charsets.UTF_8)
            }
        } else {
            null
        }

        when (event) {
            // The session-start frame carries this client's sessionId, and later events must echo
            // it to be accepted.
            CONNECTION_STARTED -> sendEventLocked(START_SESSION, sessionId, sessionPayload())
            CONNECTION_FAILED -> error(payload ?: "豆包连接失败。")
            SESSION_STARTED -> {
                if (eventSessionId != sessionId) return
                state = "streaming"
                // The queue is copied and cleared before sending, so audio goes out in arrival
                // order, ahead of any finish requested earlier.
                val queued = pending.toList()
                pending.clear()
                queued.forEach { sendAudioLocked(it) }
                if (finishRequested) sendFinishLocked()
            }
            ASR_INFO, ASR_RESPONSE -> {
                if (eventSessionId != sessionId || payload == null) return
                val text = extractTranscript(payload)
                if (text.isNotEmpty()) {
                    latestTranscript = text
                    // The callback is read under the lock when the post runs, and only while this
                    // session is current, so one cleared by a reset or a later session's is skipped.
                    val id = sessionId
                    main.post { synchronized(lock) { partial.takeIf { sessionId == id } }?.invoke(text) }
                }
            }
            SESSION_FINISHED -> {
                if (eventSessionId != sessionId) return
                val text = payload?.let { extractTranscript(it) }.orEmpty()
                // Example: a final payload of {"result":{"text":""}} with no utterances yields "",
                // so the last partial transcript is used instead.
                succeedLocked(if (text.isNotEmpty()) text else latestTranscript)
            }
        }
    }

    private fun sendAudioLocked(data: ByteArray) {
        sendFrameLocked(messageType = 2, event = TASK_REQUEST, sessionId = sessionId, serialization = 0, payload = data)
    }

    private fun sendFinishLocked() {
        // Once the state is finishing, further calls send nothing, so at most one finish is sent
        // per session.
        if (state != "streaming") return
        state = "finishing"
        // The finish event reuses connectionPayload as its body, so it carries the full session
        // parameters.
        sendEventLocked(FINISH_SESSION, sessionId, connectionPayload())
    }

    private fun sendEventLocked(event: Int, sessionId: String?, payload: JSONObject) {
        sendFrameLocked(
            messageType = 1,
            event = event,
            sessionId = sessionId,
            serialization = 1,
            payload = payload.toString().toByteArray(Charsets.UTF_8),
        )
    }

    /**
     * Writes the header, a big-endian event, an optional length-prefixed session id and a
     * length-prefixed gzip payload. With a 36-character UUID as session id, size is 4 + 4 + 4 + 36
     * + 4, which is 52 bytes plus the compressed payload.
     */
    private fun sendFrameLocked(
        messageType: Int,
        event: Int,
        sessionId: String?,
        serialization: Int,
        payload: ByteArray,
    ) {
        val compressed = payload.gzip()
        val sessionBytes = sessionId?.toByteArray(Charsets.UTF_8)
        val size = 4 + 4 + (sessionBytes?.let { 4 + it.size } ?: 0) + 4 + compressed.size
        val buffer = ByteBuffer.allocate(size).order(ByteOrder.BIG_ENDIAN)
        // Header: version 1 / header size 1, message type with event flag, serialization with gzip, reserved.
        buffer.put(((1 shl 4) or 1).toByte())
        // Low nibble 4 is the flag value that handleFrameLocked requires on incoming frames; audio
        // with messageType 2 gives 0x24.
        buffer.put(((messageType shl 4) or 4).toByte())
        // Low nibble 1 is the same marker the receiver checks as compression == 1; JSON events
        // give 0x11 and raw audio gives 0x01.
        buffer.put(((serialization shl 4) or 1).toByte())
        buffer.put(0)
        buffer.putInt(event)
        if (sessionBytes != null) {
            buffer.putInt(sessionBytes.size)
            buffer.put(sessionBytes)
        }
        buffer.putInt(compressed.size)
        buffer.put(compressed)
        // A null socket and a false return from send both count as not sent and raise an error.
        val sent = socket?.send(ByteString.of(*buffer.array())) == true
        if (!sent) error("豆包连接已断开。")
    }

    private fun sessionPayload(): JSONObject {
        // Needs the settings stored by start; after a reset has cleared them, this throws.
        val settings = requireNotNull(settings)
        val request = JSONObject()
            .put("model_name", "bigmodel")
            .put("enable_nonstream", true)
            .put("show_utterances", true)
            .put("result_type", "full")
            .put("enable_itn", true)
            .put("enable_punc", true)
            .put("enable_ddc", true)

        if (settings.hotwords.isNotEmpty()) {
            val hotwords = JSONArray()
            settings.hotwords.forEach { hotwords.put(JSONObject().put("word", it)) }
            // The hotword list is serialized into a string used as the context value, so ["foo"]
            // becomes the text {"hotwords":[{"word":"foo"}]} rather than a nested object.
            val corpus = JSONObject().put("context", JSONObject().put("hotwords", hotwords).toString())
            request.put("corpus", corpus)
        }

        return JSONObject()
            .put("user", JSONObject().put("uid", "agent-input-android").put("platform", "Android").put("app_version", "0.1.0"))
            .put("audio", JSONObject().put("format", "pcm").put("codec", "raw").put("rate", AudioRecorder.SAMPLE_RATE).put("bits", 16).put("channel", 1))
            .put("request", request)
    }

    private fun connectionPayload(): JSONObject =
        JSONObject().put("namespace", "BidirectionalASR").put("event", 0).put("req_params", sessionPayload())

    /**
     * Prefers result.text and falls back to the joined utterance texts; an array result joins each
     * element's text. Example: {"result":{"utterances":[{"text":"ab"},{"text":"c"}]}} gives "abc".
     * Malformed JSON or a missing result gives "".
     */
    private fun extractTranscript(payload: String): String {
        return runCatching {
            val result = JSONObject(payload).opt("result")
            when (result) {
                is JSONObject -> result.optString("text").ifEmpty {
                    val utterances = result.optJSONArray("utterances") ?: JSONArray()
                    buildString {
                        for (index in 0 until utterances.length()) {
                            append(utterances.optJSONObject(index)?.optString("text").orEmpty())
                        }
                    }
                }
                is JSONArray -> buildString {
                    for (index in 0 until result.length()) append(result.optJSONObject(index)?.optString("text").orEmpty())
                }
                else -> ""
            }
        }.getOrDefault("")
    }

    private fun succeedLocked(text: String) {
        // The callback is captured first because resetLocked clears completion; it then runs on
        // the main thread, outside the lock.
        val callback = completion
        resetLocked()
        main.post { callback?.invoke(Result.success(text)) }
    }

    private fun failLocked(error: Throwable) {
        val callback = completion
        resetLocked()
        main.post { callback?.invoke(Result.failure(error)) }
    }

    private fun cancelLocked() {
        socket?.cancel()
        resetLocked()
    }

    /**
     * Clearing socket makes the listener ignore later frames from the old connection, and clearing
     * completion means each completion fires at most once.
     */
    private fun resetLocked() {
        socket?.cancel()
        socket = null
        settings = null
        sessionId = ""
        state = "idle"
        pending.clear()
        finishRequested = false
        latestTranscript = ""
        completion = null
        partial = null
    }

    private fun ByteArray.gzip(): ByteArray {
        val output = ByteArrayOutputStream()
        // use closes the gzip stream and writes its trailer before the bytes are read on the next
        // line.
        GZIPOutputStream(output).use { it.write(this) }
        return output.toByteArray()
    }

    private fun ByteArray.gunzip(): ByteArray =
        GZIPInputStream(ByteArrayInputStream(this)).use { it.readBytes() }

    /**
     * The client sends events 1, 100, 102 and 200, while handleFrameLocked matches events 50, 51,
     * 150, 152, 450 and 451.
     */
    private companion object {
        const val START_CONNECTION = 1
        const val FINISH_SESSION = 102
        const val CONNECTION_STARTED = 50
        const val CONNECTION_FAILED = 51
        const val START_SESSION = 100
        const val TASK_REQUEST = 200
        const val SESSION_STARTED = 150
        const val SESSION_FINISHED = 152
        const val ASR_INFO = 450
        const val ASR_RESPONSE = 451
    }
}
