/*
 * Writes or removes one string under a fixed key in a private preferences file. apply() writes to
 * disk later, but reads through the same preferences see the change at once.
 */
package pl.oblezo.mobile

import android.content.Context

/** Keeps the current push token in the app's SharedPreferences. */
object TokenStore {

    private const val PREFS = "fcm"
    private const val KEY_TOKEN = "token"

    fun saveToken(context: Context, token: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_TOKEN, token)
            .apply()
    }

    fun clearToken(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove(KEY_TOKEN)
            .apply()
    }
}
