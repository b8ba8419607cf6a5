/*
 * Declares the one Retrofit call that reports a hit. It is a GET to images/{account}/compteur.php
 * under the client's base URL, with every value sent as a query parameter plus a Referer header.
 * The body is typed Unit, so callers only check the HTTP status through Response.isSuccessful.
 */
package app.core

import retrofit2.Response
import retrofit2.http.Header
import retrofit2.http.HTTP
import retrofit2.http.Path
import retrofit2.http.Query

interface StatsApi {
    /**
     * Retrofit leaves out a query parameter whose value is null, so timestamp is sent only when a
     * caller passes a value for it.
     */
    @HTTP(method = "GET", path = "images/{account}/compteur.php")
    suspend fun sendCounter(
        @Path("account") account: String,
        @Header("Referer") referer: String,
        @Query("nom") name: String,
        @Query("tps") time: String,
        @Query("ecran") widthSize: String,
        @Query("origine") origine: String,
        @Query("origine_force") origine_force: String,
        @Query("frame") frame: String,
        @Query("ParaElnovel") counterSpecial: String,
        @Query("CompteurExtranet") counterExtranet: String,
        @Query("ParaPage") page: String,
        @Query("ParaProfiling") profil: String,
        @Query("ParaCompte") paraAccount: String,
        @Query("ParaRoi") roi: String,
        @Query("ojd_version") ojdVersion: Int,
        @Query("cookie") cookie: Int,
        @Query("deja_cookie") dejaCookie: Int,
        @Query("version") version: Int,
        @Query("id") idCookie: String,
        @Query("id_int") idCookieInt: String,
        @Query("compteur_mois") counterMonth: Int,
        @Query("compteur_jour") counterDay: Int,
        @Query("deja_id") dejaId: Int,
        @Query("vu_diff_jour") vuDiffJour: Int,
        @Query("vu_time_prec") vuTimePrec: String,
        @Query("page_js") urlWebSite: String,
        @Query("timestamp") timestamp: String? = null
    ): Response<Unit>
}
