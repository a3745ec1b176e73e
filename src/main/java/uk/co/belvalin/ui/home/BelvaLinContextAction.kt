package uk.co.belvalin.ui.home

/**
 * The id is a stable key; destructive only marks the action as such.
 */
data class BelvaLinContextAction(
    val id: String,
    val label: String,
    val enabled: Boolean = true,
    val destructive: Boolean = false,
    val onClick: () -> Unit,
)
