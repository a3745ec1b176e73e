package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.StoredXtreamCredentials

// Small helpers that pass stored Xtream credentials on to a supplied callback.

private fun passCredentials1(
    onMissingXtreamPassword: (StoredXtreamCredentials) -> Unit,
    credentials: StoredXtreamCredentials,
) {
    // The password is never checked here; the callback gets the same credentials object, and any
    // exception it throws reaches the caller.
    onMissingXtreamPassword(credentials)
}

private fun passCredentials2(
    onMissingXtreamPassword: (StoredXtreamCredentials) -> Unit,
    credentials: StoredXtreamCredentials,
) {
    onMissingXtreamPassword(credentials)
}

private fun passCredentials3(
    onMissingXtreamPassword: (StoredXtreamCredentials) -> Unit,
    credentials: StoredXtreamCredentials,
) {
    onMissingXtreamPassword(credentials)
}
