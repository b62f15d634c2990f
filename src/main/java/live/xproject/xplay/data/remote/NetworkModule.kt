/*
 * Holds one shared OkHttpClient and lenient JSON settings, and builds an XtreamApi for each portal
 * on top of them.
 */
package live.xproject.xplay.data.remote

import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

object NetworkModule {
    /** Portals leave out, add and mistype fields freely. */
    val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true; explicitNulls = false }

    /**
     * Built on first use and shared by every API instance, so connections are pooled. The limits
     * are 15 s to connect and 30 s per read.
     */
    val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Retrofit needs a base URL that ends in a slash. Trimming first means a portal given with no
     * slash, or with several trailing slashes, ends with exactly one. Each call builds a new
     * Retrofit but reuses the client.
     */
    fun xtreamApi(portal: String): XtreamApi = Retrofit.Builder()
        .baseUrl(portal.trimEnd('/') + "/")
        .client(http)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(XtreamApi::class.java)
}
