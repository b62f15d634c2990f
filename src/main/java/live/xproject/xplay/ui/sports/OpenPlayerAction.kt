package live.xproject.xplay.ui.sports

/** A found channel's click: plays it and opens the player. */
typealias OpenPlayerAction = OpenLiveStreamAction
