package live.xproject.xplay.ui.multiview

/** A tile's full-screen button: plays its channel in the player with the tiles as the zap list. */
internal typealias OpenTileAction = OpenFullscreenAction
