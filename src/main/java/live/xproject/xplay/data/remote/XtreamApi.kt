/*
 * Declares the Retrofit calls for one portal. Each method fixes its action parameter in the path,
 * and the username and password are sent as query parameters on every call. Responses are parsed
 * into the model types by the converter that NetworkModule sets up.
 */
package live.xproject.xplay.data.remote

import live.xproject.xplay.data.model.AuthResponse
import live.xproject.xplay.data.model.Category
import live.xproject.xplay.data.model.EpgResponse
import live.xproject.xplay.data.model.LiveStream
import live.xproject.xplay.data.model.SeriesInfoResponse
import live.xproject.xplay.data.model.SeriesStream
import live.xproject.xplay.data.model.VodInfoResponse
import live.xproject.xplay.data.model.VodStream
import retrofit2.http.GET
import retrofit2.http.Query

/** The Xtream Codes player API: every call is player_api.php with the line's credentials. */
interface XtreamApi {
    /**
     * This is the only call here with no action parameter. Its response is parsed as AuthResponse.
     */
    @GET("player_api.php")
    suspend fun authenticate(@Query("username") username: String, @Query("password") password: String): AuthResponse

    @GET("player_api.php?action=get_live_categories")
    suspend fun liveCategories(@Query("username") username: String, @Query("password") password: String): List<Category>

    /**
     * Retrofit leaves out a query parameter whose value is null, so the default sends no
     * category_id at all.
     */
    @GET("player_api.php?action=get_live_streams")
    suspend fun liveStreams(
        @Query("username") username: String, @Query("password") password: String,
        @Query("category_id") categoryId: String? = null,
    ): List<LiveStream>

    @GET("player_api.php?action=get_vod_categories")
    suspend fun vodCategories(@Query("username") username: String, @Query("password") password: String): List<Category>

    /**
     * Category and search are independent and optional. Any that is null is left out of the
     * request.
     */
    @GET("player_api.php?action=get_vod_streams")
    suspend fun vodStreams(
        @Query("username") username: String, @Query("password") password: String,
        @Query("category_id") categoryId: String? = null, @Query("search") search: String? = null,
    ): List<VodStream>

    /**
     * vod_id selects one film, and the portal answers with a single VodInfoResponse.
     */
    @GET("player_api.php?action=get_vod_info")
    suspend fun vodInfo(
        @Query("username") username: String, @Query("password") password: String, @Query("vod_id") vodId: Int,
    ): VodInfoResponse

    @GET("player_api.php?action=get_series_categories")
    suspend fun seriesCategories(@Query("username") username: String, @Query("password") password: String): List<Category>

    @GET("player_api.php?action=get_series")
    suspend fun series(
        @Query("username") username: String, @Query("password") password: String,
        @Query("category_id") categoryId: String? = null, @Query("search") search: String? = null,
    ): List<SeriesStream>

    @GET("player_api.php?action=get_series_info")
    suspend fun seriesInfo(
        @Query("username") username: String, @Query("password") password: String, @Query("series_id") seriesId: Int,
    ): SeriesInfoResponse

    /**
     * shortEpg and fullEpg share one response type and differ only in the action they send.
     */
    @GET("player_api.php?action=get_short_epg")
    suspend fun shortEpg(
        @Query("username") username: String, @Query("password") password: String, @Query("stream_id") streamId: Int,
    ): EpgResponse

    /**
     * Returns the same EpgResponse shape as shortEpg, so callers can parse both the same way.
     */
    @GET("player_api.php?action=get_simple_data_table")
    suspend fun fullEpg(
        @Query("username") username: String, @Query("password") password: String, @Query("stream_id") streamId: Int,
    ): EpgResponse
}
