/*
 * Describes the running build: its product name, its panel flag, and an optional management host
 * and validation error.
 */
package uk.co.belvalin.deployment

data class BelvaLinDeploymentInfo(
    val productName: String,
    val panelBuild: Boolean,
    val managementHost: String? = null,
    val validationError: String? = null
)
