/*
 * Returns the given row-focus flag unchanged, from a suspending call.
 */
package uk.co.belvalin.ui.home

internal suspend fun keepChannelRowFocus(keepRowFocus: Boolean): Boolean = keepRowFocus
