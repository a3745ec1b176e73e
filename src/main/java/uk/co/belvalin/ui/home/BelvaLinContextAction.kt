package uk.co.belvalin.ui.home

/**
 * The id is a stable key; danger only marks the action as destructive.
 */
internal data class BelvaLinContextAction(
    val id: String,
    val label: String,
    val enabled: Boolean = true,
    val danger: Boolean = false,
    val onClick: () -> Unit,
)
