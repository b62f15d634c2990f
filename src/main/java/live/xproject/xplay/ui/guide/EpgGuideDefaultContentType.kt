/*
 * Maps any item to a null content type, ignoring the item.
 */
package live.xproject.xplay.ui.guide

object EpgGuideDefaultContentType : Function1<Any?, Nothing?> {

    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
