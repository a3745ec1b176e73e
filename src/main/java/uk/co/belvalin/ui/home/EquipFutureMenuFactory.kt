/*
 * Supplies a view builder that creates a new EquipFutureMenuView for each context it receives.
 */
package uk.co.belvalin.ui.home

import android.content.Context
import android.view.View

internal object EquipFutureMenuFactory : (Context) -> View {
    override fun invoke(context: Context): View = EquipFutureMenuView(context)
}
