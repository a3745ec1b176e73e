package uk.co.belvalin.ui.home

/**
 * Default per-item lambda of the group list; yields no value for any item.
 */
internal object ChannelGroupItemKeyDefault : (Any?) -> Any? {
    /**
     * Always null, so no item gets a value from this default.
     */
    override fun invoke(item: Any?): Any? = null
}
