package local.codex.agentinput

import android.content.Context

class AppConfig(context: Context) {
    private val preferences = context.getSharedPreferences("agent_config", Context.MODE_PRIVATE)
    private val secureStore = SecureStore(context)
    fun load(): AgentSettings {
        val speechApiKey = secureStore.get("speech_api_key")?.takeIf { it.isNotBlank() } ?: BuildConfig.EMBEDDED_SPEECH_API_KEY
        val arkApiKey = secureStore.get("ark_api_key")?.takeIf { it.isNotBlank() } ?: BuildConfig.EMBEDDED_ARK_API_KEY
        var resourceId = preferences.getString("resource_id", DEFAULT_RESOURCE_ID) ?: DEFAULT_RESOURCE_ID
        if (resourceId == INCORRECT_LEGACY_RESOURCE_ID) {
            resourceId = DEFAULT_RESOURCE_ID
            preferences.edit().putString("resource_id", resourceId).apply()
        }
        return AgentSettings(
            speechApiKey = speechApiKey,
            resourceId = resourceId,
            speechEndpoint = preferences.getString("speech_endpoint", DEFAULT_SPEECH_ENDPOINT) ?: DEFAULT_SPEECH_ENDPOINT,
            arkApiKey = arkApiKey,
            arkModelId = preferences.getString("ark_model", DEFAULT_ARK_MODEL) ?: DEFAULT_ARK_MODEL,
            copyOnly = preferences.getBoolean("copy_only", false),
            vocabulary = normalizeVocabulary(preferences.getString("vocabulary", "").orEmpty())
        )
    }

    fun save(settings: AgentSettings) {
        secureStore.put("speech_api_key", settings.speechApiKey.trim())
        secureStore.put("ark_api_key", settings.arkApiKey.trim())
        preferences.edit()
            .putString("resource_id", settings.resourceId.trim())
            .putString("speech_endpoint", settings.speechEndpoint.trim())
            .putString("ark_model", settings.arkModelId.trim())
            .putBoolean("copy_only", settings.copyOnly)
            .putString("vocabulary", settings.vocabulary.joinToString("\n"))
            .apply()
    }

    fun normalizeVocabulary(text: String): List<String> = text
        .split('\n', ',', '，')
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .distinct()

    fun saveVocabulary(words: List<String>) {
        preferences.edit().putString("vocabulary", words.joinToString("\n")).apply()
    }

    fun setCopyOnly(enabled: Boolean) {
        preferences.edit().putBoolean("copy_only", enabled).apply()
    }

    // Takes at most 50 terms whose summed code point count stays within 100.
    fun asrHotwords(words: List<String>): List<String> {
        val hotwords = mutableListOf<String>()
        var weightedTermCount = 0
        for (term in words) {
            val termWeight = term.codePointCount(0, term.length).coerceAtLeast(1)
            if (hotwords.size >= 50) break
            weightedTermCount += termWeight
            if (weightedTermCount > 100) break
            hotwords.add(term)
        }
        return hotwords
    }

    companion object {
        private const val INCORRECT_LEGACY_RESOURCE_ID = "volc.seedasr.sauc.duration"
        const val DEFAULT_RESOURCE_ID = "volc.bigasr.sauc.duration"
        const val DEFAULT_SPEECH_ENDPOINT = "wss://openspeech.bytedance.com/api/v3/sauc/bigmodel_async"
        const val DEFAULT_ARK_MODEL = "doubao-seed-2-1-lite-260915"
        const val DEFAULT_ARK_ENDPOINT = "https://ark.cn-beijing.volces.com/api/v3/chat/completions"
    }
}
