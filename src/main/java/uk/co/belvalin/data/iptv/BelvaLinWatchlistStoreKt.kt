/*
 * Declares the watchlist DataStore and builds hex SHA-256 identifiers for sources and profile
 * keys.
 */
@file:JvmName("BelvaLinWatchlistStoreKt")

package uk.co.belvalin.data.iptv

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore
import java.security.MessageDigest

internal val Context.watchlistDataStore by preferencesDataStore("belvalin_watchlist")

fun belvaLinWatchlistSource(session: XtreamSession): String =
    watchlistDigest(
        "${session.serverUrl.trim().trimEnd('/')}|${session.username.trim()}"
    )

fun belvaLinWatchlistSource(session: MediaServerSession): String =
    watchlistDigest(
        buildString {
            // The prefix and provider name keep media-server ids apart from Xtream ids with the
            // same URL and user.
            append("server|")
            append(session.provider.name)
            append('|')
            append(session.serverUrl.trim().trimEnd('/'))
            append('|')
            append(session.userId)
        }
    )

/**
 * Each byte is masked to 0–255 and printed as two hex digits, giving 64 characters.
 */
internal fun watchlistDigest(value: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray())
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }
