package live.xproject.xplay.ui.sports

/** The event row's click: toggles the event open or closed. */
typealias ExpandEventAction = ToggleExpandAction
