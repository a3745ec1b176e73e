/*
 * Draws one favourite-movie cell for a lazy grid: from the grid index it reads the FavouriteMovie
 * in items, keeps an open action and a remove action in the composer's remembered slots, and hands
 * both to FavouriteMovieCard. The grid calls it with the item scope, the index, the composer and a
 * flags integer. The flags gain change bits for the scope and index, and the whole body is skipped
 * when those bits show nothing changed. Removal goes through the shared coroutine scope, store,
 * session and favourites state.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import kotlinx.coroutines.CoroutineScope

import uk.co.belvalin.data.iptv.FavouriteMovie
import uk.co.belvalin.data.iptv.BelvaLinMovieFavouriteStore
import uk.co.belvalin.data.iptv.XtreamMovie
import uk.co.belvalin.data.iptv.XtreamSession

class MovieItemContent(
    private val items: List<FavouriteMovie>,
    private val onOpenMovie: (XtreamMovie) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val favourites: MutableState<List<FavouriteMovie>>,
    private val favouriteStore: BelvaLinMovieFavouriteStore,
    private val session: XtreamSession,
) : (LazyGridItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        itemsScope: LazyGridItemScope,
        index: Int,
        composer: Composer,
        itemsIndex: Int,
    ) {
        sourceInformation(composer, "CN(it)539@23988L22:LazyGridDsl.kt#7791vq")
        var localIndex = itemsIndex

        // Record whether the scope and index changed since the last composition.
        if (localIndex and 0b0110 == 0) {
            // The composer is queried only when the caller left both scope bits clear; it sets
            // 0b0100 for a changed scope and 0b0010 for an unchanged one.
            localIndex = localIndex or if (composer.changed(itemsScope)) {
                0b0100
            } else {
                0b0010
            }
        }
        if (localIndex and 0b00110000 == 0) {
            // The index is handled the same way, using the bits 0b00100000 and 0b00010000.
            localIndex = localIndex or if (composer.changed(index)) {
                0b00100000
            } else {
                0b00010000
            }
        }

        // Skip the item when nothing it depends on has changed.
        if (composer.shouldExecute(
                localIndex and 0b010010011 != 0b010010010, localIndex and 1
            )
        ) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1117249557, localIndex, -1,
                    "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:539)"
                )
            }

            // Throws if index is outside items, so the item count given to the grid must not
            // exceed items.size.
            val item = items[index]
            composer.startReplaceGroup(497437318)
            sourceInformation(
                composer,
                "CN(favourite)*348@10138L124,353@10291L314,346@10058L561:FavouritesHubContent.kt#wmjq0q"
            )

            sourceInformationMarkerStart(composer, 16048488, "CC(remember):FavouritesHubContent.kt#9igjgp")
            // The open action is rebuilt only when the callback or item changed, or on first
            // composition when the slot still holds Composer.Empty; otherwise the stored instance
            // is passed on unchanged.
            val openChanged = composer.changed(onOpenMovie) or composer.changed(item)
            var onClick = composer.rememberedValue()
            if (openChanged || onClick === Composer.Empty) {
                onClick = FavouriteMovieOpenAction(onOpenMovie, item)
                composer.updateRememberedValue(onClick)
            }
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, 16053574, "CC(remember):FavouritesHubContent.kt#9igjgp")
            // Scope and store are compared by identity, the others by equality; a change in any of
            // the five rebuilds the remove action so it carries the current session and item.
            val removeChanged = composer.changedInstance(coroutineScope) or
                composer.changed(favourites) or
                composer.changedInstance(favouriteStore) or
                composer.changed(session) or
                composer.changed(item)
            var onRemove = composer.rememberedValue()
            if (removeChanged || onRemove === Composer.Empty) {
                onRemove = FavouriteMovieRemoveAction(coroutineScope, favouriteStore, session, item, favourites)
                composer.updateRememberedValue(onRemove)
            }
            sourceInformationMarkerEnd(composer)

            FavouriteMovieCard(
                item,
                onClick as () -> Unit,
                onRemove as () -> Unit,
                composer,
                0,
            )
            composer.endReplaceGroup()

            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipping leaves the card drawn earlier for this item in place.
            composer.skipToGroupEnd()
        }
    }
}
