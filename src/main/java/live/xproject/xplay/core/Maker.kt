package live.xproject.xplay.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import live.xproject.xplay.data.model.RemoteConfig
import live.xproject.xplay.data.remote.NetworkModule
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Client of the app maker's services. [baseUrl] is the one setting that points at them
 * (R.string.maker_base_url, set from the app's resources by ServiceLocator.init).
 */
object Maker {
    @Volatile var baseUrl: String = "http://127.0.0.1:8765/xplay/"

    val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true; explicitNulls = false }

    fun url(path: String): String = baseUrl.trimEnd('/') + "/" + path.trimStart('/')

    /** GET the path; throws on a network error or a non-2xx answer. */
    suspend fun get(path: String): String = call(Request.Builder().url(url(path)).build())

    /** POST a JSON body to the path; throws on a network error or a non-2xx answer. */
    suspend fun post(path: String, body: String): String =
        call(Request.Builder().url(url(path)).post(body.toRequestBody("application/json".toMediaType())).build())

    private suspend fun call(req: Request): String = withContext(Dispatchers.IO) {
        NetworkModule.http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw java.io.IOException("HTTP ${r.code} for ${req.url}")
            r.body?.string().orEmpty()
        }
    }
}

/** Remote branding and notices. */
class RemoteConfigService {
    suspend fun load(): RemoteConfig = Maker.json.decodeFromString(RemoteConfig.serializer(), Maker.get("config"))
}
