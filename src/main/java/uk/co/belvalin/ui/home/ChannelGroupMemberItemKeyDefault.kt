package uk.co.belvalin.ui.home

/**
 * Default per-item lambda of the member list; yields no value for any item.
 */
internal object ChannelGroupMemberItemKeyDefault : (Any?) -> Any? {
    /**
     * Returning null for every item adds no key or content type of its own for any row.
     */
    override fun invoke(item: Any?): Any? = null
}
