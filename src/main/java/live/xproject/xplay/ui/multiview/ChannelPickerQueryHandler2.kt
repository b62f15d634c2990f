/*
 * Passes each query string straight to the view model's onQuery, unchanged.
 */
package live.xproject.xplay.ui.multiview

internal class ChannelPickerQueryHandler2(
    private val receiver: MultiviewViewModel,
) : (String) -> Unit {
    override fun invoke(query: String) = receiver.onQuery(query)
}
