/*
 * Builds watchlist entries for IPTV movies, IPTV series and media-server items, and turns an entry
 * into a context action that adds or removes it. Each builder returns null unless favourites and
 * the matching feature are on and that source key is set. Saved state comes from a key set built
 * once from the entries, so a changed list needs a new controller.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.BelvaLinWatchlistEntry
import uk.co.belvalin.data.iptv.BelvaLinWatchlistKind
import uk.co.belvalin.data.iptv.MediaServerMediaItem
import uk.co.belvalin.data.iptv.MediaServerMediaKind
import uk.co.belvalin.data.iptv.XtreamMovie
import uk.co.belvalin.data.iptv.XtreamSeries
import uk.co.belvalin.deployment.BelvaLinFeatures

internal class BelvaLinWatchlistController(
  val entries: List<BelvaLinWatchlistEntry>,
  val ready: Boolean,
  val error: String?,
  val iptvSource: String?,
  val serverSource: String?,
  private val serverName: String,
  val features: BelvaLinFeatures,
  val profileId: String?,
  private val saving: Set<String>,
  val retry: () -> Unit,
  val setSaved: (BelvaLinWatchlistEntry, Boolean) -> Unit,
) {
  /**
   * Gives constant-time saved checks in action; keys match because entries and built entries share
   * the same key property.
   */
  private val savedKeys = entries.asSequence().map(BelvaLinWatchlistEntry::key).toHashSet()

  fun movie(movie: XtreamMovie): BelvaLinWatchlistEntry? = iptvSource
    ?.takeIf { features.movies && features.favourites }
    ?.let {
      BelvaLinWatchlistEntry(
        sourceKey = it,
        sourceName = "IPTV",
        kind = BelvaLinWatchlistKind.IPTV_MOVIE,
        mediaId = movie.id,
        title = movie.name,
        year = movie.year,
      )
    }

  fun series(series: XtreamSeries): BelvaLinWatchlistEntry? = iptvSource
    ?.takeIf { features.series && features.favourites }
    ?.let {
      BelvaLinWatchlistEntry(
        sourceKey = it,
        sourceName = "IPTV",
        kind = BelvaLinWatchlistKind.IPTV_SERIES,
        mediaId = series.id,
        title = series.name,
        year = series.releaseDate?.take(4),
      )
    }

  fun server(item: MediaServerMediaItem): BelvaLinWatchlistEntry? = serverSource
    ?.takeIf { features.mediaServer && features.favourites }
    ?.let {
      // Any other media kind returns null from server itself, not just from this lambda.
      val kind = when (item.kind) {
        MediaServerMediaKind.MOVIE -> BelvaLinWatchlistKind.SERVER_MOVIE
        MediaServerMediaKind.SERIES -> BelvaLinWatchlistKind.SERVER_SERIES
        MediaServerMediaKind.VIDEO -> BelvaLinWatchlistKind.SERVER_VIDEO
        else -> return null
      }
      BelvaLinWatchlistEntry(it, serverName, kind, item.id, item.name, item.productionYear?.toString())
    }

  fun action(entry: BelvaLinWatchlistEntry?): BelvaLinContextAction? = entry
    ?.takeIf { features.favourites }
    ?.let {
      val saved = it.key in savedKeys
      // The click asks for the opposite of the saved state read here; the action is disabled until
      // ready and while this key is saving.
      BelvaLinContextAction(
        id = "watchlist",
        label = if (saved) "Remove from watchlist" else "Add to watchlist",
        enabled = ready && it.key !in saving,
        onClick = { setSaved(it, !saved) },
      )
    }
}
