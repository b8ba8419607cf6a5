/*
 * Carries one tracking hit's fields and optional timestamp.
 */
package tracking

import kotlin.math.roundToLong

class TrackingHit(
    val account: String,
    val siteId: Int,
    val cookie: Cookie,
    val page: String,
    val frame: String,
    val counterSpecial: String,
    val counterExtranet: String,
    val roi: String,
    val profil: String,
    val paraCompte: String,
    val time: String,
    val counterDay: Int,
    val counterMonth: Int,
    var timestamp: Long? = null
) {
    val timestampSeconds: String?
        get() {
            // Divides by 1000 and rounds to nearest: 1499 gives "1", 1500 gives "2"; null stays
            // null.
            return timestamp?.let {
                "${(it / 1000.0).roundToLong()}"
            }
        }
}
