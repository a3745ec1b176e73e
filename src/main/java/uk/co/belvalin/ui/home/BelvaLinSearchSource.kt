/*
 * ALL, IPTV and MEDIA_SERVER name the source options for search.
 */
package uk.co.belvalin.ui.home

internal enum class BelvaLinSearchSource {
    ALL,
    IPTV,
    MEDIA_SERVER,
}
