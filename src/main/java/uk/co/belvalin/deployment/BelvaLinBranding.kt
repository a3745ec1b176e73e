/*
 * Carries branding values, defaulting to the BelvaLin name, a fixed accent colour and no logo.
 */
package uk.co.belvalin.deployment

data class BelvaLinBranding(
    val appName: String = "BelvaLin",
    val providerName: String? = null,
    val tagline: String? = null,
    val accentHex: String = "#D1D2D5",
    val logoPath: String? = null
)
