package uk.co.belvalin.platform

import android.os.Build

object BelvaLinPlatformInfo {
    /**
     * Matches either an "amazon" manufacturer or a model starting with "AFT", compared
     * case-insensitively.
     */
    val isAmazonFireTv: Boolean
        get() = Build.MANUFACTURER.orEmpty().lowercase() == "amazon" ||
            Build.MODEL.orEmpty().uppercase().startsWith("AFT")

    val platformLabel: String
        get() = if (isAmazonFireTv) "Amazon Fire TV / Fire OS" else "Android TV / Google TV"
}
