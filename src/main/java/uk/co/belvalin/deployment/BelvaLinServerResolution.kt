/*
 * Server outcome; panelBuild must always be passed, while every other field defaults to null or
 * false.
 */
package uk.co.belvalin.deployment

data class BelvaLinServerResolution(
    val panelBuild: Boolean,
    val serverUrl: String? = null,
    val managedProviderId: String? = null,
    val managedProviderName: String? = null,
    val fromCache: Boolean = false,
    val errorMessage: String? = null,
)
