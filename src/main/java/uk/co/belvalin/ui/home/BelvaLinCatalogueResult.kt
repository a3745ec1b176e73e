/*
 * Holds a computed catalogue list and a flag for whether that list is still being computed.
 */
package uk.co.belvalin.ui.home

data class BelvaLinCatalogueResult<T>(
    val items: List<T>,
    val loading: Boolean = false,
)
