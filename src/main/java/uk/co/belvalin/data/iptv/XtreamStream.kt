/*
 * Holds one stream's identifiers, name, optional icon, guide channel, container extension and
 * archive days.
 */
package uk.co.belvalin.data.iptv

data class XtreamStream(
    val id: String,
    val name: String,
    val iconUrl: String?,
    val categoryId: String,
    val epgChannelId: String?,
    val containerExtension: String?,
    val tvArchiveDays: Int = -1
)
