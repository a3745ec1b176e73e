/*
 * Builds two horizontal poster rails, upcoming movies and TV. Each rail sits in a FrameLayout lane
 * that also holds a hidden detail panel drawn over the rail's left side. The constructor fills
 * both rails with loading text and starts TmdbDataLoader on a new thread with this view; applyData
 * later swaps that text for poster cards parsed from TMDB JSON. Each card starts its own poster
 * download thread. showDetailPopup picks the lane from the card's parent row and writes into the
 * panel's text views by child position, so it depends on the order createRailDetailPanel adds
 * them.
 */
package uk.co.belvalin.ui.home;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native Android TV discovery rails for TMDB upcoming movies and TV.
 *
 * Posters are loaded as bitmaps, and focused/clicked cards show details
 * in-app for D-pad use.
 */
public final class TmdbDiscoveryView extends LinearLayout {
	/**
	 * Sent as the bearer token in the Authorization header of each fetchJson request.
	 */
	private static final String READ_TOKEN = "YOUR_TMDB_READ_TOKEN";

	/**
	 * Rails that hold status text or cards; showDetailPopup compares a card's parent against these
	 * to choose a detail panel.
	 */
	private LinearLayout movieRow;
	private LinearLayout tvRow;
	private TextView detailTitle;
	private TextView detailMeta;
	private TextView detailOverview;
	private LinearLayout content;

	/**
	 * One overlay panel per lane, GONE until showDetailPopup shows it; after each call at most one
	 * of the two is visible.
	 */
	private LinearLayout movieDetailPanel;
	private LinearLayout tvDetailPanel;

	private View detailOverlay;
	private PopupWindow detailPopup;

	/**
	 * 	Creates the discovery view and immediately requests TMDB JSON on a
	 * 	background thread.
	 *
	 * @param context Android context used to build row views.
	 */
	public TmdbDiscoveryView(Context context) {
		super(context);
		setOrientation(VERTICAL);

		// The only direct child of this view; headings and lanes stack inside it, padded 12dp at
		// the sides and 4dp at top and bottom.
		content = new LinearLayout(context);
		content.setOrientation(VERTICAL);
		int pad = dp(context, 12);
		int gap = dp(context, 4);
		content.setPadding(pad, gap, pad, gap);
		addView(content);

		content.addView(createHeading(context, "Upcoming Movies"));
		HorizontalScrollView movieScroll = new HorizontalScrollView(context);
		movieScroll.setHorizontalScrollBarEnabled(false);
		movieScroll.setFillViewport(false);
		movieRow = new LinearLayout(context);
		movieRow.setOrientation(HORIZONTAL);
		movieScroll.addView(movieRow);

		// The lane stacks the scroll view and the detail panel in one area, so the panel covers
		// the left part of the rail instead of pushing the rail down.
		FrameLayout movieLane = new FrameLayout(context);
		movieLane.addView(movieScroll, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT
		));

		movieDetailPanel = createRailDetailPanel(context);
		FrameLayout.LayoutParams mdParams = new FrameLayout.LayoutParams(
				dp(context, 360),
				FrameLayout.LayoutParams.WRAP_CONTENT
		);
		// The panel is 360dp wide, pinned to the lane's left edge and centred vertically, with 8dp
		// margins on all sides.
		mdParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

		int margin = dp(context, 8);
		mdParams.setMargins(margin, margin, margin, margin);
		movieLane.addView(movieDetailPanel, mdParams);

		// The fixed 182dp height fits a 165dp poster plus its 4dp top and bottom card margins.
		content.addView(movieLane, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				dp(context, 182)
		));

		content.addView(createHeading(context, "On TV This Week"));
		HorizontalScrollView tvScroll = new HorizontalScrollView(context);
		tvScroll.setHorizontalScrollBarEnabled(false);
		tvScroll.setFillViewport(false);
		tvRow = new LinearLayout(context);
		tvRow.setOrientation(HORIZONTAL);
		tvScroll.addView(tvRow);

		FrameLayout tvLane = new FrameLayout(context);
		tvLane.addView(tvScroll, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT
		));

		tvDetailPanel = createRailDetailPanel(context);
		FrameLayout.LayoutParams tvParams = new FrameLayout.LayoutParams(
				dp(context, 360),
				FrameLayout.LayoutParams.WRAP_CONTENT
		);
		tvParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		int tvMargin = dp(context, 8);
		tvParams.setMargins(tvMargin, tvMargin, tvMargin, tvMargin);
		tvLane.addView(tvDetailPanel, tvParams);

		content.addView(tvLane, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				dp(context, 182)
		));

		// Placeholders go in before the loader thread starts, so populateRow's removeAllViews
		// clears them when results arrive.
		showLoading(context);
		// Networking runs off the main thread; because applyData edits views, results must reach
		// it on the main thread.
		new Thread(new TmdbDataLoader(this)).start();
	}

	/**
	 * Appends a title, a hint line and a three-line ellipsized overview to content, and keeps them
	 * in the fields that updateDetails writes to.
	 */
	private void createDetailPanel(Context context) {
		TextView title = new TextView(context);
		title.setText("TMDB Discovery");
		title.setTextColor(Color.WHITE);
		title.setTextSize(18);
		detailTitle = title;
		content.addView(title);

		TextView meta = new TextView(context);
		meta.setText("Focus or tap a poster for details");
		meta.setTextColor(Color.parseColor("#8FCBFF"));
		meta.setTextSize(12);
		detailMeta = meta;
		content.addView(meta);

		TextView overview = new TextView(context);
		overview.setText("");
		overview.setTextColor(Color.parseColor("#C2D2E2"));
		overview.setTextSize(12);
		overview.setMaxLines(3);
		overview.setEllipsize(TextUtils.TruncateAt.END);
		detailOverview = overview;
		content.addView(overview);
	}

	/**
	 * Builds a non-focusable panel that starts GONE, with a dark rounded background and a 1dp blue
	 * stroke. Children go in a fixed order (kicker 0, title 1, meta 2, overview 3), which
	 * showDetailPopup reads by index.
	 */
	private LinearLayout createRailDetailPanel(Context context) {
		LinearLayout panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);

		// Neither clickable nor focusable, so D-pad focus stays on the poster cards under it.
		panel.setClickable(false);
		panel.setFocusable(false);

		panel.setVisibility(View.GONE);

		panel.setPadding(dp(context, 16), dp(context, 12), dp(context, 16), dp(context, 12));

		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.parseColor("#F20A1724"));
		// The corner radius is in raw pixels, unlike the padding and stroke, which go through dp.
		bg.setCornerRadius(16);
		bg.setStroke(dp(context, 1), Color.parseColor("#0079DE"));
		panel.setBackground(bg);

		TextView kicker = new TextView(context);
		kicker.setText("EQUIP ONE  •  DETAILS");
		kicker.setTextColor(Color.parseColor("#58B5FF"));
		kicker.setTextSize(10);
		panel.addView(kicker);

		TextView title = new TextView(context);
		title.setTextColor(Color.WHITE);
		title.setTextSize(18);
		title.setMaxLines(2);
		title.setEllipsize(TextUtils.TruncateAt.END);
		panel.addView(title);

		TextView meta = new TextView(context);
		meta.setTextColor(Color.parseColor("#8FCBFF"));
		meta.setTextSize(12);
		panel.addView(meta);

		TextView overview = new TextView(context);
		overview.setTextColor(Color.parseColor("#D6E1EC"));
		overview.setTextSize(12);
		overview.setMaxLines(5);
		overview.setEllipsize(TextUtils.TruncateAt.END);
		panel.addView(overview);

		// Elevation is also raw pixels; it lifts the panel above its scroll view sibling.
		panel.setElevation(12);
		return panel;
	}

	/**
	 * 	Replaces loading placeholders with the TMDB movie and TV results.
	 */
	public void applyData(String movieJson, String tvJson) {
		// Touches views, so it must run on the main thread; the two rails are filled separately,
		// so one bad payload leaves the other rail intact.
		populateRow(movieRow, movieJson, true);
		populateRow(tvRow, tvJson, false);
	}

	/**
	 * 	Clears an existing rail and adds at most ten posters from a TMDB JSON
	 * 	array. A status message is shown when the data is missing or invalid.
	 */
	private void populateRow(LinearLayout row, String json, boolean movie) {
		// Clearing first removes loading text or earlier cards, so a repeat call replaces the rail
		// rather than appending to it.
		row.removeAllViews();
		// An empty string is what fetchJson returns on failure, so a failed request ends up here.
		if (json == null || json.length() == 0) {
			row.addView(createStatus(getContext(), "TMDB content unavailable"));
			return;
		}

		try {
			JSONObject root = new JSONObject(json);
			JSONArray results = root.getJSONArray("results");
			// Caps the rail at ten cards: a page of 20 results yields 10, and any smaller count is
			// shown in full.
			int count = results.length();
			if (count > 10) {
				count = 10;
			}

			for (int i = 0; i < count; i++) {
				JSONObject item = results.getJSONObject(i);
				// Movies and TV use different keys for title and date; a missing key falls back to
				// an empty string.
				String title = item.optString(movie ? "title" : "name", "");
				String date = item.optString(movie ? "release_date" : "first_air_date", "");
				String poster = item.optString("poster_path", "");
				String overview = item.optString("overview", "");
				// String concatenation uses Java's default double text, so 7.25 gives "7.25", 8
				// gives "8.0", and a missing score gives "0.0".
				String rating = item.optDouble("vote_average", 0.0) + "";
				addItem(row, title, date, poster, overview, "TMDB " + rating + "  •  " + date);
			}
		} catch (Exception e) {
			row.addView(createStatus(getContext(), "TMDB content unavailable"));
		}
	}

	/**
	 * 	Adds one focusable poster card to a rail.
	 *
	 * 	Key steps:
	 * 	1. Create a focusable card that D-pad navigation can reach.
	 * 	2. Wire shared focus/click behaviour for detail display.
	 * 	3. Hand off poster download to TmdbImageLoader on a background thread.
	 *
	 * @param row Row that receives the new card.
	 * @param title Display title of the item.
	 * @param date Release or first-air date.
	 * @param posterPath TMDB image path (for example, "/abc.jpg").
	 * @param overview Description shown when the card is focused or tapped.
	 * @param meta Secondary metadata line displayed in the details panel.
	 */
	private void addItem(LinearLayout row, String title, String date, String posterPath, String overview, String meta) {
		Context context = getContext();

		LinearLayout card = new LinearLayout(context);
		card.setOrientation(VERTICAL);
		card.setFocusable(true);
		// A tap clicks the card without first moving focus to it, while D-pad navigation can still
		// focus it.
		card.setFocusableInTouchMode(false);
		card.setBackgroundColor(Color.parseColor("#102C46"));

		LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(dp(context, 110), LayoutParams.WRAP_CONTENT);
		int margin = dp(context, 4);
		// The right margin is 8dp against 4dp elsewhere, which spaces the cards apart along the
		// rail.
		cardParams.setMargins(margin, margin, dp(context, 8), margin);
		row.addView(card, cardParams);

		ImageView poster = new ImageView(context);
		// CENTER_CROP fills the 110dp by 165dp area and cuts off the overflow; the background
		// colour shows until a bitmap is set.
		poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
		poster.setBackgroundColor(Color.parseColor("#17324F"));
		card.addView(poster, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				dp(context, 165)
		));

		TextView label = new TextView(context);
		label.setText(title);
		label.setTextColor(Color.WHITE);
		label.setTextSize(12);
		label.setMaxLines(1);
		label.setEllipsize(TextUtils.TruncateAt.END);
		label.setPadding(0, dp(context, 4), 0, dp(context, 2));

		TextView sub = new TextView(context);
		sub.setText(date);
		sub.setTextColor(Color.parseColor("#9FB3C8"));
		sub.setTextSize(10);

		// TmdbFocusListener restores #102C46 when focus leaves, the same colour set on the card
		// above, so the two must change together.
		card.setOnFocusChangeListener(new TmdbFocusListener(null, title, meta, overview));
		card.setOnClickListener(new TmdbClickFocus(null, title, meta, overview));

		// Items without a poster path keep the plain background; otherwise a path such as
		// "/abc.jpg" is appended to the fixed w342 image base, and one thread per card downloads
		// it.
		if (posterPath != null && posterPath.length() != 0) {
			String url = "https://image.tmdb.org/t/p/w342" + posterPath;
			new Thread(new TmdbImageLoader(poster, url)).start();
		}
	}

	/**
	 * Runs from the constructor, after both rails exist.
	 */
	private void showLoading(Context context) {
		movieRow.addView(createStatus(context, "Loading TMDB movies…"));
		tvRow.addView(createStatus(context, "Loading TMDB TV…"));
	}

	private TextView createHeading(Context context, String text) {
		TextView heading = new TextView(context);
		heading.setText(text);
		heading.setTextColor(Color.WHITE);
		heading.setTextSize(15);
		heading.setPadding(0, dp(context, 6), 0, dp(context, 3));
		return heading;
	}

	private TextView createStatus(Context context, String text) {
		TextView status = new TextView(context);
		status.setText(text);
		status.setTextColor(Color.parseColor("#B7C9DC"));
		status.setTextSize(14);
		int pad = dp(context, 16);
		int vertical = dp(context, 6);
		status.setPadding(pad, vertical, pad, vertical);
		return status;
	}

	/**
	 * 	Downloads JSON from TMDB using the bearer token. Returns an empty
	 * 	string on failure so callers can treat absent data as a normal empty
	 * 	state.
	 */
	public String fetchJson(String link) {
		try {
			URL url = new URL(link);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setRequestProperty("accept", "application/json");
			connection.setRequestProperty("Authorization", "Bearer " + READ_TOKEN);
			// Connect and read each time out after 10 seconds. The IOException that getInputStream
			// throws for HTTP error statuses falls into the same catch.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);

			InputStream stream = connection.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
			StringBuilder text = new StringBuilder();
			String line;
			// readLine drops line breaks, which JSON parsing does not need.
			while ((line = reader.readLine()) != null) {
				text.append(line);
			}
			reader.close();
			connection.disconnect();
			return text.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Converts dp to pixels, rounding to nearest: 3dp at density 1.5 is 4.5 pixels, plus 0.5 gives
	 * 5.0, and the cast yields 5.
	 */
	private static int dp(Context context, int value) {
		return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Writes into the fields that createDetailPanel sets, so that method must have run first.
	 */
	public void updateDetails(String title, String meta, String overview) {
		detailTitle.setText(title);
		detailMeta.setText(meta);
		detailOverview.setText(overview);
	}

	/**
	 * Hides both panels first, then picks the panel whose row is the anchor's direct parent. An
	 * anchor from anywhere else returns with both panels hidden, and any exception is swallowed.
	 */
	public void showDetailPopup(View anchor, String title, String meta, String overview) {
		try {
			if (movieDetailPanel != null) {
				movieDetailPanel.setVisibility(View.GONE);
			}

			if (tvDetailPanel != null) {
				tvDetailPanel.setVisibility(View.GONE);
			}

			ViewParent parent = anchor.getParent();
			LinearLayout target = null;
			if (parent == movieRow) {
				target = movieDetailPanel;
			} else if (parent == tvRow) {
				target = tvDetailPanel;
			}

			if (target == null) {
				return;
			}

			//	Bind text.
			TextView t = (TextView) target.getChildAt(1);
			TextView m = (TextView) target.getChildAt(2);
			TextView o = (TextView) target.getChildAt(3);

			// Positions 1 to 3 follow createRailDetailPanel's add order, with index 0 being the
			// kicker; reordering those children breaks these casts.
			t.setText(title);
			m.setText(meta);
			o.setText(overview);

			//	Show and raise.
			target.setVisibility(View.VISIBLE);
			// bringToFront moves the panel to the end of the lane's child list, so it draws over
			// the scroll view.
			target.bringToFront();
		} catch (Throwable t) {
			//	No-op.
		}
	}
}
