/*
 * Derives an irreversible per-account key by hashing the normalized server URL and username, and
 * filters reminders by that key, profile and hidden categories.
 */
@file:JvmName("BelvaLinProgrammeReminderKt")

package uk.co.belvalin.data.iptv

import java.security.MessageDigest

/** Stable, non-reversible source scope for private reminders. */
fun belvaLinReminderSource(serverUrl: String, username: String): String {
    val cleanServer = serverUrl.trim().trimEnd('/')
    val cleanUsername = username.trim()
    // Length prefixes keep the field boundaries unambiguous, so "ab" with "c" hashes differently
    // from "a" with "bc".
    val digest = MessageDigest.getInstance("SHA-256")
        .digest("${cleanServer.length}:$cleanServer${cleanUsername.length}:$cleanUsername"
            .toByteArray(Charsets.UTF_8))
    // Writes the 32-byte SHA-256 digest as 64 lowercase hex characters.
    return digest.joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
}

fun belvaLinReminderSource(session: XtreamSession): String =
    belvaLinReminderSource(session.serverUrl, session.username)

/**
 * A null profileId matches only reminders stored without a profile.
 */
fun BelvaLinProgrammeReminder.isVisibleTo(
    sourceKey: String?,
    profileId: String?,
    hiddenCategories: Set<String> = emptySet(),
): Boolean =
    this.sourceKey == sourceKey &&
        this.profileId == profileId &&
        categoryId !in hiddenCategories
