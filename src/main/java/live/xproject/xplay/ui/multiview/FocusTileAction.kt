package live.xproject.xplay.ui.multiview

/** A tile's click: makes it the focused tile, the one that is heard. */
internal typealias FocusTileAction = SelectTileAction
