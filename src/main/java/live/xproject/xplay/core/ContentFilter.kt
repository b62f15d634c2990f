package live.xproject.xplay.core

import live.xproject.xplay.data.model.Category

/** Parental and personal filtering of the portal's categories and titles. */
object ContentFilter {
    private val adult = Regex("""\b(xxx|adults?|18\+|porn\w*|erotic\w*|for adults)\b|\+18\b""", RegexOption.IGNORE_CASE)
    private val kids = Regex("""kid|child|cartoon|anim|famil|junior|disney""", RegexOption.IGNORE_CASE)

    fun isAdult(name: String): Boolean = adult.containsMatchIn(name)

    /**
     * A kids profile sees only kids categories; adult categories show only when allowed (never to
     * kids); hidden ids are dropped; pinned ids come first, in their pinned order.
     */
    fun categories(
        raw: List<Category>,
        kidsActive: Boolean,
        adultAllowed: Boolean,
        hidden: Set<String> = emptySet(),
        pinned: List<String> = emptyList(),
    ): List<Category> {
        val visible = raw.filter { c ->
            c.categoryId !in hidden &&
                (if (kidsActive) kids.containsMatchIn(c.name) && !isAdult(c.name) else adultAllowed || !isAdult(c.name))
        }
        val order = pinned.withIndex().associate { it.value to it.index }
        return visible.sortedBy { order[it.categoryId] ?: Int.MAX_VALUE }
    }
}
