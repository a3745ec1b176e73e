/*
 * Builds an ImageView that shows a bundled PNG icon picked from the graphic's name, scaled to fit
 * inside the view without cropping.
 */
package uk.co.belvalin.ui.home

import android.content.Context
import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView

internal class EquipHomeIconFactory(
    private val graphic: HomeCardGraphic,
) : (Context) -> View {
    override fun invoke(context: Context): View {
        val view = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_INSIDE }
        // Only MOVIES and SERIES have their own icons; any other name falls back to the live TV
        // image.
        val asset =
            when (graphic.name) {
                "MOVIES" -> "equip_home_movies"
                "SERIES" -> "equip_home_series"
                else -> "equip_home_live_tv"
            }
        // AssetManager.open throws an IOException if the asset is missing.
        val input = context.assets.open("equip_home_icons/$asset.png")
        view.setImageBitmap(BitmapFactory.decodeStream(input))
        input.close()
        return view
    }
}
