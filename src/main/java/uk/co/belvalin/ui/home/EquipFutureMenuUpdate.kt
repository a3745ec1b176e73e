/*
 * Provides a view update function that leaves any view passed to it unchanged.
 */
package uk.co.belvalin.ui.home

import android.view.View

internal object EquipFutureMenuUpdate : (View) -> Unit {
    override fun invoke(view: View) = Unit
}
