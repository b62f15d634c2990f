package live.xproject.xplay.ui.multiview

/** A tile's remove button: takes it off the grid and hands its focus on. */
internal typealias ClearFocusAction = RemoveTileAction
