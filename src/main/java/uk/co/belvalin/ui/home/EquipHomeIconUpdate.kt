/*
 * Provides a view update function that does nothing to the view it receives.
 */
package uk.co.belvalin.ui.home

import android.view.View

internal object EquipHomeIconUpdate : (View) -> Unit {
    override fun invoke(view: View) = Unit
}
