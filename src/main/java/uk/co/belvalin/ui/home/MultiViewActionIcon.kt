/*
 * Enumerates four action icon kinds; entries carry no data or behaviour.
 */
package uk.co.belvalin.ui.home

private enum class MultiViewActionIcon {
    CHANNEL,
    RETRY,
    CLOSE,
    FULLSCREEN,
}
