/*
 * Passes each query string, unchanged, to the view model's onQuery.
 */
package live.xproject.xplay.ui.multiview

internal class ChannelPickerQueryHandler(
    private val receiver: MultiviewViewModel,
) : (String) -> Unit {
    override fun invoke(query: String) = receiver.onQuery(query)
}
