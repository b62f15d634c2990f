package live.xproject.xplay.core

/** When the catalogue was last loaded from the portal, for the periodic refresh. */
object CatalogSync {
    @Volatile var lastLoadedMs: Long = 0L
        private set

    fun markLoaded() { lastLoadedMs = System.currentTimeMillis() }

    fun reset() { lastLoadedMs = 0L }
}
