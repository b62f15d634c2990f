package live.xproject.xplay.ui.profiles

import live.xproject.xplay.R

/** The bundled avatar figures, by the key stored as "fig:<key>" in a profile's avatar. */
object Avatars {
    val figures: Map<String, Int> = linkedMapOf(
        "circle" to R.drawable.avatar_fig_circle,
        "square" to R.drawable.avatar_fig_square,
        "triangle" to R.drawable.avatar_fig_triangle,
        "diamond" to R.drawable.avatar_fig_diamond,
        "star" to R.drawable.avatar_fig_star,
        "heart" to R.drawable.avatar_fig_heart,
    )

    /** The drawable of the figure [key], or null for an unknown key. */
    fun resFor(key: String): Int? = figures[key]
}
