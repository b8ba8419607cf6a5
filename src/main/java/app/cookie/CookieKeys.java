/*
 * Maps integer codes 1 through 6 to fixed cookie key names, and getKey simply delegates to
 * keyName.
 */
package app.cookie;

public final class CookieKeys {
    public static String keyName(int key) {
        if (key == 1)
            return "COOKIE_ID";
        if (key == 2)
            return "COOKIE_COUNTER_DAY";
        if (key == 3)
            return "COOKIE_COUNTER_MONTH";
        if (key == 4)
            return "COOKIE_LAST_UPDATE";
        if (key == 5)
            return "COOKIE_FIRST_UPDATE";
        if (key == 6) {
            return "COOKIE_ID_INT_COOKIE";
        }
        // Any other code, including 0 or a negative, throws a NullPointerException.
        throw null;
    }

    public static final String getKey(int key) {
        return keyName(key);
    }
}
