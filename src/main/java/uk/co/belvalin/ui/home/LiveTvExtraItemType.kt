package uk.co.belvalin.ui.home

/**
 * Gives every extra row the same null content type.
 */
internal class LiveTvExtraItemType(
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Items get no content type; the lookup only checks the index.
        items[index]
        return null
    }
}
