package local.codex.agentinput

import android.content.Context

/**
 * Secrets (API keys, the account token) kept in the app's private storage, apart from the plain
 * settings.
 */
class SecureStore(context: Context) {
    private val preferences = context.getSharedPreferences("secure_store", Context.MODE_PRIVATE)

    fun get(key: String): String? = preferences.getString(key, null)

    fun put(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }
}
