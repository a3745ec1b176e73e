/*
 * Fixed set of language choices for audio and subtitles, each pairing the label shown to the user
 * with the code given to track selection.
 */
package uk.co.belvalin.data.iptv

/**
 * Preferred audio or subtitle language. languageTag is the tag handed to the player's track
 * selection; AUTO has none, which leaves the choice to the stream.
 */
enum class BelvaLinLanguagePreference(
    val displayName: String,
    val languageTag: String?,
) {
    AUTO(displayName = "Auto", languageTag = null),
    /**
     * Codes are bare two-letter language codes with no region part.
     */
    ENGLISH(displayName = "English", languageTag = "en"),
    FRENCH(displayName = "French", languageTag = "fr"),
    GERMAN(displayName = "German", languageTag = "de"),
    SPANISH(displayName = "Spanish", languageTag = "es"),
    ITALIAN(displayName = "Italian", languageTag = "it"),
    PORTUGUESE(displayName = "Portuguese", languageTag = "pt"),
    DUTCH(displayName = "Dutch", languageTag = "nl"),
    POLISH(displayName = "Polish", languageTag = "pl"),
    TURKISH(displayName = "Turkish", languageTag = "tr"),
    ARABIC(displayName = "Arabic", languageTag = "ar"),
}
