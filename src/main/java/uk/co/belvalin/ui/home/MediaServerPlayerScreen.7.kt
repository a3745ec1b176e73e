package uk.co.belvalin.ui.home

import java.util.Locale

// Helpers that turn a track's language tag into a readable language name and a sample MIME type into a codec label.
private fun mediaServerPlayerTrackLanguageName(languageTag: String?): String? =
    languageTag
        ?.trim()
        ?.takeIf { it.isNotEmpty() && !it.equals("und", ignoreCase = true) }
        ?.let { tag ->
            runCatching {
                // Unknown or malformed tags give a blank display name, which becomes null. Some
                // locales write language names in lowercase, so only the first letter is
                // capitalised.
                Locale.forLanguageTag(tag).getDisplayLanguage(Locale.getDefault()).ifBlank { null }?.replaceFirstChar { one ->
                    if (one.isLowerCase()) one.titlecase(Locale.getDefault()) else one.toString()
                }
            }.getOrNull()
        }

/**
 * Matching uses Locale.ROOT lowercasing, so it ignores case and the device locale. Null or
 * unlisted types give null, and each codec family shares one label.
 */
private fun mediaServerPlayerTrackCodecLabel(sampleMimeType: String?): String? =
    when (sampleMimeType?.lowercase(Locale.ROOT)) {
        "audio/eac3", "audio/eac3-joc" -> "E-AC-3"
        "audio/true-hd" -> "TrueHD"
        "audio/ac3" -> "AC-3"
        "audio/vnd.dts", "audio/vnd.dts.hd" -> "DTS"
        "audio/mp4a-latm" -> "AAC"
        "audio/opus" -> "Opus"
        "audio/vorbis" -> "Vorbis"
        "audio/flac" -> "FLAC"
        "audio/ac4" -> "AC-4"
        "text/vtt" -> "WebVTT"
        "application/ttml+xml" -> "TTML"
        "application/subrip" -> "SRT"
        "application/pgs" -> "PGS"
        else -> null
    }
