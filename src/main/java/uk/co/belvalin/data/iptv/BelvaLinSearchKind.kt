/*
 * Content kinds; only MOVIE and SERIES results merge when grouped.
 */
package uk.co.belvalin.data.iptv

enum class BelvaLinSearchKind { LIVE, MOVIE, SERIES, VIDEO }
