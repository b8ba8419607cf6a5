/*
 * Stores a list of events and one cookie in an encrypted SharedPreferences file, as an EventStore.
 * The constructor opens the file, and if that throws it wipes the stored file through
 * clearLegacyPrefs and opens it again. Events are kept as one Gson JSON string under "EVENTS". The
 * cookie's six fields each go under their own key from PrefKeys.keyFor(1..6), and loadCookie reads
 * them back by the same indices.
 */
package app.prefs

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import app.model.Cookie
import app.model.Event
import app.device.clearLegacyPrefs
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import app.keys.PrefKeys

class PrefsEventStore(context: Context) : EventStore {
    /**
     * Assigned only by createPreferences, which init always runs before any save or load can use
     * it.
     */
    lateinit var sharedPreferences: SharedPreferences

    init {
        try {
            createPreferences(context)
        } catch (_: Exception) {
            // Stored prefs cannot be opened: wipe them and recreate
            context.clearLegacyPrefs()
            // A second failure here is not caught and leaves the constructor as an exception.
            createPreferences(context)
        }
    }

    override fun saveEvents(events: List<Event>) {
        val gson = Gson()
        val json = gson.toJson(events)
        // The whole list replaces what was stored before, and apply writes to disk asynchronously.
        sharedPreferences.edit().putString("EVENTS", json).apply()
    }

    override fun loadEvents(): List<Event> {
        val json = sharedPreferences.getString("EVENTS", null)
        return if (json != null) {
            val gson = Gson()
            // TypeToken keeps the List<Event> element type that erasure would lose, so Gson builds
            // Event objects.
            val type = object : TypeToken<List<Event>>() {}.type
            gson.fromJson(json, type)
        } else {
            emptyList()
        }
    }

    override fun saveCookie(cookie: Cookie) {
        // Index n here must match index n in loadCookie, or fields come back swapped or defaulted.
        sharedPreferences.edit().putString(PrefKeys.keyFor(1), cookie.value).apply()
        sharedPreferences.edit().putInt(PrefKeys.keyFor(2), cookie.count).apply()
        sharedPreferences.edit().putInt(PrefKeys.keyFor(3), cookie.maxAge).apply()
        sharedPreferences.edit().putString(PrefKeys.keyFor(4), cookie.path).apply()
        sharedPreferences.edit().putString(PrefKeys.keyFor(5), cookie.domain).apply()
        sharedPreferences.edit().putString(PrefKeys.keyFor(6), cookie.name).apply()
    }

    override fun loadCookie(): Cookie {
        // Keys never saved read back as defaults, so an unsaved cookie loads with empty strings
        // and zero counts rather than null.
        val value = sharedPreferences.getString(PrefKeys.keyFor(1), "") ?: ""
        val count = sharedPreferences.getInt(PrefKeys.keyFor(2), 0)
        val maxAge = sharedPreferences.getInt(PrefKeys.keyFor(3), 0)
        val path = sharedPreferences.getString(PrefKeys.keyFor(4), "") ?: ""
        val domain = sharedPreferences.getString(PrefKeys.keyFor(5), "") ?: ""
        val name = sharedPreferences.getString(PrefKeys.keyFor(6), "") ?: ""
        return Cookie(
            value,
            count,
            maxAge,
            path,
            domain,
            name
        )
    }

    fun createPreferences(context: Context) {
        val masterKey = androidx.security.crypto.MasterKey.Builder(
            context,
            androidx.security.crypto.MasterKey.DEFAULT_MASTER_KEY_ALIAS
        )
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        // AES256_SIV encrypts key names deterministically so lookups by the same key still match,
        // and AES256_GCM encrypts the values.
        this.sharedPreferences = EncryptedSharedPreferences.create(
            context,
            "wysitat_prefs",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

}
