/*
 * Sets a bitmap on an ImageView when run; as a Runnable it can be posted to the main thread, where
 * views must be changed.
 */
package uk.co.belvalin.ui.home;

import android.graphics.Bitmap;
import android.widget.ImageView;

public final class TmdbImageApply implements Runnable {
	private final ImageView image;
	private final Bitmap bitmap;

	public TmdbImageApply(ImageView image, Bitmap bitmap) {
		this.image = image;
		this.bitmap = bitmap;
	}

	@Override
	public void run() {
		image.setImageBitmap(bitmap);
	}
}
