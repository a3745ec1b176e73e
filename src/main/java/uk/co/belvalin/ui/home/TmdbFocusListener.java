/*
 * Gives a poster card D-pad focus feedback. Gaining focus scales it to 110%, raises its elevation
 * to 16 and paints it bright blue; losing focus restores scale 1, elevation 0 and the dark blue
 * that addItem first sets.
 */
package uk.co.belvalin.ui.home;

import android.graphics.Color;
import android.view.View;

public final class TmdbFocusListener implements View.OnFocusChangeListener {
	private final TmdbDiscoveryView host;
	private final String title;
	private final String meta;
	private final String overview;

	public TmdbFocusListener(TmdbDiscoveryView host, String title, String meta, String overview) {
		this.host = host;
		this.title = title;
		this.meta = meta;
		this.overview = overview;
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if (hasFocus) {
			view.setScaleX(1.10f);
			view.setScaleY(1.10f);
			view.setElevation(16);
			view.setBackgroundColor(Color.parseColor("#0079DE"));
		} else {
			view.setScaleX(1.0f);
			view.setScaleY(1.0f);
			view.setElevation(0);
			view.setBackgroundColor(Color.parseColor("#102C46"));
		}
	}
}
