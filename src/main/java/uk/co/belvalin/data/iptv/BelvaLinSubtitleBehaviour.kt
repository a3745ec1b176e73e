/*
 * Lists subtitle display modes, each with a label to show.
 */
package uk.co.belvalin.data.iptv

enum class BelvaLinSubtitleBehaviour(val displayName: String) {
    AUTO(displayName = "Auto"),
    OFF(displayName = "Off"),
    FORCED_ONLY(displayName = "Forced only"),
    ALWAYS(displayName = "Always"),
}
