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
 * Both preference names and values are encrypted, so the file holds no readable key such as
 * "EVENTS".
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
) : SyncQueue {

    override var events: List<TrackingHit>
        get() {
            // The whole queue is one JSON string: each read parses all of it, and a missing entry
            // means an empty queue.
            val json = sharedPreferences.getString("EVENTS", null)
            return if (json != null) {
                // The token keeps the element type; without it Gson returns maps instead of
                // TrackingHit objects.
                val listType = EventListTypeToken().type
                Gson().fromJson(json, listType)
            } else {
                emptyList()
            }
        }
        set(value) {
            // Replaces the stored queue as a whole; apply() updates memory at once and writes to
            // disk later.
            val json = Gson().toJson(value)
            sharedPreferences.edit().putString("EVENTS", json).apply()
        }

    override var config: Cookie
        get() {
            // Fields never saved read back as empty strings and zero counters.
            val id = sharedPreferences.getString(CookieKeys.ID.key, "") ?: ""
            val counterDay = sharedPreferences.getInt(CookieKeys.COUNTER_DAY.key, 0)
            val counterMonth = sharedPreferences.getInt(CookieKeys.COUNTER_MONTH.key, 0)
            val lastUpdate = sharedPreferences.getString(CookieKeys.LAST_UPDATE.key, "") ?: ""
            val firstUpdate = sharedPreferences.getString(CookieKeys.FIRST_UPDATE.key, "") ?: ""
            val idIntCookie = sharedPreferences.getString(CookieKeys.ID_INT_COOKIE.key, "") ?: ""
            return Cookie(
                id = id,
                counterDay = counterDay,
                counterMonth = counterMonth,
                lastUpdate = lastUpdate,
                firstUpdate = firstUpdate,
                idIntCookie = idIntCookie
            )
        }
        set(value) {
            sharedPreferences.edit().putString(CookieKeys.ID.key, value.id).apply()
            sharedPreferences.edit().putInt(CookieKeys.COUNTER_DAY.key, value.counterDay).apply()
            sharedPreferences.edit().putInt(CookieKeys.COUNTER_MONTH.key, value.counterMonth).apply()
            sharedPreferences.edit().putString(CookieKeys.LAST_UPDATE.key, value.lastUpdate).apply()
            sharedPreferences.edit().putString(CookieKeys.FIRST_UPDATE.key, value.firstUpdate).apply()
            sharedPreferences.edit().putString(CookieKeys.ID_INT_COOKIE.key, value.idIntCookie).apply()
        }
}
