/*
 * Mutable record of a cookie's identifiers, counters and update stamps.
 */
package tracking

data class Cookie(
    var id: String,
    var counterDay: Int,
    var counterMonth: Int,
    var lastUpdate: String,
    var firstUpdate: String,
    var idIntCookie: String
) {
}
