/*
 * Maps stream ids to names; for duplicate ids, the later stream wins.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.XtreamStream

suspend fun streamNamesById(streams: List<XtreamStream>): Map<String, String> =
    streams.associate { it.id to it.name }
