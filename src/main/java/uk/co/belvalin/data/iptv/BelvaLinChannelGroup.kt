/*
 * Describes a named group of channel ids, and checks ids for the prefix that marks a group.
 */
package uk.co.belvalin.data.iptv

data class BelvaLinChannelGroup(
    val id: String,
    val name: String,
    val channelIds: List<String> = emptyList(),
) {
    companion object {
        const val PREFIX = "__belvalin_channel_group__"

        fun isGroup(id: String?): Boolean =
            id?.startsWith(PREFIX) == true
    }
}
