package live.xproject.xplay.core

import android.content.Context
import live.xproject.xplay.data.model.RemoteConfig
import live.xproject.xplay.ui.theme.BrandState

/** Keeps the last branded config so the next start shows the brand before the network answers. */
object BrandCache {
    private const val PREFS = "xplay_brand"
    private const val KEY = "config"

    /** A config brands the app when it names the app or sets its logo or colours. */
    fun isBranded(cfg: RemoteConfig): Boolean =
        cfg.appName.isNotBlank() || !cfg.logoUrl.isNullOrBlank() || !cfg.accent.isNullOrBlank() || !cfg.cBg.isNullOrBlank()

    fun save(context: Context, cfg: RemoteConfig) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY, Maker.json.encodeToString(RemoteConfig.serializer(), cfg)).apply()
    }

    /** Applies the cached brand, if one was saved and still reads. */
    fun apply(context: Context) {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null) ?: return
        runCatching { Maker.json.decodeFromString(RemoteConfig.serializer(), raw) }.getOrNull()?.let(BrandState::apply)
    }
}
