/*
 * Stores pending tracking hits and a cookie in encrypted shared preferences, kept between
 * sessions. Events are saved as one Gson JSON array under a single key. Cookie fields are spread
 * over six keys, indexed 1 to 6 through CookieKeys.keyName. The store has no cache, so every
 * getter reads back what the last setter wrote.
 */
package app.sync

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import app.cookie.CookieKeys
import com.google.gson.Gson
import tracking.Cookie
import tracking.TrackingHit

/**
 * Both constructor defaults can be replaced, for example with plain preferences in tests. The
 * default master key is used only to build the default encrypted preferences file.
 */
class SecureEventStore(
    context: Context,
    masterKey: MasterKey = MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
    val sharedPreferences: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "wysitat_prefs",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )
) : EventStore {

    /**
     * Returns an empty list when nothing has been stored yet. Otherwise it decodes the whole
     * stored array in one go, and the type token keeps the element type as TrackingHit.
     */
    override fun getEvents(): List<TrackingHit> {
            val json = sharedPreferences.getString("EVENTS", null)
            return if (json != null) {
                val listType = EventListTypeToken().type
                Gson().fromJson(json, listType)
            } else {
                emptyList()
            }
    }
    /**
     * Replaces the whole stored list, so adding one hit means read, append, write back. apply()
     * persists asynchronously.
     */
    override fun setEvents(value: List<TrackingHit>) {
            val json = Gson().toJson(value)
            sharedPreferences.edit().putString("EVENTS", json).apply()
    }

    override fun getCookie(): Cookie {
            // Missing keys yield empty strings and zero counters, so an unsaved cookie still
            // builds a Cookie.
            val id = sharedPreferences.getString(CookieKeys.keyName(1), "") ?: ""
            val counterDay = sharedPreferences.getInt(CookieKeys.keyName(2), 0)
            val counterMonth = sharedPreferences.getInt(CookieKeys.keyName(3), 0)
            val lastUpdate = sharedPreferences.getString(CookieKeys.keyName(4), "") ?: ""
            val firstUpdate = sharedPreferences.getString(CookieKeys.keyName(5), "") ?: ""
            val idIntCookie = sharedPreferences.getString(CookieKeys.keyName(6), "") ?: ""
            return Cookie(
                id = id,
                counterDay = counterDay,
                counterMonth = counterMonth,
                lastUpdate = lastUpdate,
                firstUpdate = firstUpdate,
                idIntCookie = idIntCookie
            )
    }
    /**
     * Each field is written through its own edit and apply, so the six keys are committed
     * separately, not atomically. Key indices must match those read in getCookie.
     */
    override fun setCookie(value: Cookie) {
            sharedPreferences.edit().putString(CookieKeys.keyName(1), value.id).apply()
            sharedPreferences.edit().putInt(CookieKeys.keyName(2), value.counterDay).apply()
            sharedPreferences.edit().putInt(CookieKeys.keyName(3), value.counterMonth).apply()
            sharedPreferences.edit().putString(CookieKeys.keyName(4), value.lastUpdate).apply()
            sharedPreferences.edit().putString(CookieKeys.keyName(5), value.firstUpdate).apply()
            sharedPreferences.edit().putString(CookieKeys.keyName(6), value.idIntCookie).apply()
    }
}
