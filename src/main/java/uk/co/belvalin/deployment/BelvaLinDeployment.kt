/*
 * Answers deployment questions with fixed local values. Every resolver returns a default
 * resolution without using the context, a cache or the network, and the forceRefresh flags change
 * nothing. The Xtream and media server resolvers hand the saved server URL back with a false first
 * flag.
 */
package uk.co.belvalin.deployment

import android.content.Context
import uk.co.belvalin.data.iptv.MediaServerProviderType

object BelvaLinDeployment {
    /**
     * This is a compile-time constant, so info() always reports a non-panel build.
     */
    const val isPanelBuild = false

    /**
     * The management host and validation error are left null.
     */
    fun info(context: Context): BelvaLinDeploymentInfo =
        BelvaLinDeploymentInfo(
            productName = "BelvaLin",
            panelBuild = isPanelBuild
        )

    suspend fun resolveBranding(
        context: Context,
        forceRefresh: Boolean = false
    ): BelvaLinBrandingResolution = BelvaLinBrandingResolution()

    suspend fun resolveFeatures(
        context: Context,
        forceRefresh: Boolean = false
    ): BelvaLinFeaturesResolution = BelvaLinFeaturesResolution()

    /**
     * managedProviderId is ignored, and a null savedServerUrl comes back as null.
     */
    suspend fun resolveXtreamServer(
        context: Context,
        savedServerUrl: String? = null,
        managedProviderId: String? = null,
        forceRefresh: Boolean = false
    ): BelvaLinServerResolution = BelvaLinServerResolution(
        false,
        savedServerUrl
    )

    suspend fun resolveMediaServer(
        context: Context,
        provider: MediaServerProviderType,
        savedServerUrl: String? = null,
        forceRefresh: Boolean = false
    ): BelvaLinMediaServerResolution = BelvaLinMediaServerResolution(
        false,
        savedServerUrl
    )

    suspend fun resolveRestrictions(
        context: Context,
        forceRefresh: Boolean = false
    ): BelvaLinRestrictionsResolution = BelvaLinRestrictionsResolution()

    suspend fun resolveXtreamProviders(
        context: Context,
        forceRefresh: Boolean = false
    ): BelvaLinIptvProvidersResolution = BelvaLinIptvProvidersResolution()
}
