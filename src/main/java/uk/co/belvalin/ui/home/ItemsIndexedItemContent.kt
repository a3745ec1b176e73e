/*
 * Renders one row of the category management list for the item at a given index. It passes the
 * category's hidden and pinned flags, its move limits and four click actions to
 * SettingsIptvCategoryManagementRow. Each action is a lambda kept in the composer's remembered
 * slots and rebuilt only when an input it captures changes. When clicked, an action does something
 * only if the session is non-null. It then writes the new hidden, pinned or order data through
 * categoryStore for the current selectedSection and replaces categoryPreferences.value, which the
 * row reads on its next composition.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import uk.co.belvalin.data.iptv.BelvaLinIptvCategoryPreferences
import uk.co.belvalin.data.iptv.BelvaLinIptvCategorySection
import uk.co.belvalin.data.iptv.BelvaLinIptvCategoryStore
import uk.co.belvalin.data.iptv.XtreamCategory
import uk.co.belvalin.data.iptv.XtreamSession

class ItemsIndexedItemContent(
  private val items: List<*>,
  private val displayCategories: List<XtreamCategory>,
  private val session: XtreamSession?,
  private val categoryPreferences: MutableState<BelvaLinIptvCategoryPreferences>,
  private val visibleCount: Int,
  private val categoryStore: BelvaLinIptvCategoryStore,
  private val providerCategories: MutableState<List<XtreamCategory>>,
  private val selectedSection: MutableState<BelvaLinIptvCategorySection>
) : (LazyItemScope, Int, Composer, Int) -> Unit {
  @OptIn(InternalComposeApi::class)
  override operator fun invoke(
    scope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int
  ) {
    // Bits 1–2 of changed describe scope and bits 4–5 describe index. Where the caller left them
    // zero, the composer is asked, and the answer is recorded as changed (0b100 or 0b100000) or
    // unchanged (0b010 or 0b010000).
    var dirty = changed
    sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
    if (changed and 0b00000110 == 0) {
      dirty = dirty or if (composer.changed(scope)) 0b00000100 else 0b00000010
    }
    if (changed and 0b00110000 == 0) {
      dirty = dirty or if (composer.changed(index)) 0b00100000 else 0b00010000
    }
    // The body runs unless the masked bits match the all-unchanged pattern; otherwise
    // skipToGroupEnd keeps the row composed last time.
    if (composer.shouldExecute(dirty and 0b10010011 != 0b10010010, dirty and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(2039820996, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)")
      }
      // Every item must be an XtreamCategory, or this cast throws.
      val category = items[index] as XtreamCategory
      // This group is closed by endReplaceGroup only on the executing path.
      composer.startReplaceGroup(783646128)
      sourceInformation(composer, "CN(category)*2465@82669L1471,2494@84187L1449,2523@85681L1055,2543@86783L1054,2456@82156L5711:SettingsContent.kt#wmjq0q")
      val hidden = categoryPreferences.value.hiddenIds.contains(category.id)
      val pinned = categoryPreferences.value.pinnedIds.contains(category.id)
      // Categories are only reordered among those with the same pinned state.
      val sameStateCategories = displayCategories.filter { it.id in categoryPreferences.value.pinnedIds == pinned }
      // Example: with three pinned categories and this one at position 0, canMoveUp is false and
      // canMoveDown is true (0 until 2). At position 2, canMoveUp is true and canMoveDown is
      // false. An id missing from displayCategories gives -1, so both are false.
      val indexInState = sameStateCategories.indexOfFirst { it.id == category.id }
      val canMoveUp = indexInState > 0
      val canMoveDown = indexInState in 0 until sameStateCategories.lastIndex
      val writableSession = session
      val writablePreferences = categoryPreferences
      val writableProviderCategories = providerCategories

      // The four remember blocks read remembered slots in call order, so their order and count
      // must stay the same across compositions.
      sourceInformationMarkerStart(composer, -251777479, "CC(remember):SettingsContent.kt#9igjgp")
      // selectedSection is not among the keys because each lambda reads its value when clicked.
      val visibilityInvalid = composer.changed(writableSession) or composer.changed(writablePreferences) or
        composer.changed(hidden) or composer.changed(category) or composer.changed(visibleCount) or
        composer.changedInstance(categoryStore)
      var rememberedVisibility: Any? = composer.rememberedValue()
      if (visibilityInvalid || rememberedVisibility === Composer.Empty) {
        rememberedVisibility = {
          if (writableSession != null) {
            val hiddenIds = writablePreferences.value.hiddenIds.toMutableSet()
            if (hidden) {
              hiddenIds.remove(category.id)
            } else if (visibleCount > 1) {
              // The last visible category can't be hidden.
              hiddenIds += category.id
            }
            // The set is saved first and then assigned to the state, whose change recomposes its
            // readers.
            categoryStore.saveHidden(writableSession, selectedSection.value, hiddenIds)
            // copy leaves every other preference field as it was.
            writablePreferences.value = writablePreferences.value.copy(hiddenIds = hiddenIds)
          }
        }
        composer.updateRememberedValue(rememberedVisibility)
      }
      // rememberedValue is untyped, so the stored lambda is cast back to its function type.
      @Suppress("UNCHECKED_CAST")
      val toggleVisibility = rememberedVisibility as () -> Unit
      sourceInformationMarkerEnd(composer)

      sourceInformationMarkerStart(composer, -251728925, "CC(remember):SettingsContent.kt#9igjgp")
      val favoriteInvalid = composer.changed(writableSession) or composer.changed(writablePreferences) or
        composer.changed(pinned) or composer.changed(category) or
        composer.changedInstance(categoryStore)
      var rememberedFavorite: Any? = composer.rememberedValue()
      if (favoriteInvalid || rememberedFavorite === Composer.Empty) {
        rememberedFavorite = {
          if (writableSession != null) {
            val pinnedIds = writablePreferences.value.pinnedIds.toMutableSet()
            // Toggling pinned moves the category into the other ordering group, since
            // sameStateCategories filters on pinnedIds.
            if (pinned) pinnedIds.remove(category.id) else pinnedIds += category.id
            categoryStore.savePinned(writableSession, selectedSection.value, pinnedIds)
            writablePreferences.value = writablePreferences.value.copy(pinnedIds = pinnedIds)
          }
        }
        composer.updateRememberedValue(rememberedFavorite)
      }
      @Suppress("UNCHECKED_CAST")
      val toggleFavorite = rememberedFavorite as () -> Unit
      sourceInformationMarkerEnd(composer)

      sourceInformationMarkerStart(composer, -251681511, "CC(remember):SettingsContent.kt#9igjgp")
      val moveUpInvalid = composer.changed(writableSession) or composer.changed(writableProviderCategories) or
        composer.changed(writablePreferences) or composer.changed(category) or
        composer.changedInstance(categoryStore)
      var rememberedMoveUp: Any? = composer.rememberedValue()
      if (moveUpInvalid || rememberedMoveUp === Composer.Empty) {
        rememberedMoveUp = {
          if (writableSession != null) {
            // This passes -1 here and 1 in moveDown. The returned preferences replace the state
            // whole, while only their orderedIds go to the store.
            val preferences = moveIptvCategoryPreference(
              writableProviderCategories.value,
              writablePreferences.value,
              category.id,
              -1
            )
            categoryStore.saveOrder(writableSession, selectedSection.value, preferences.orderedIds)
            writablePreferences.value = preferences
          }
        }
        composer.updateRememberedValue(rememberedMoveUp)
      }
      @Suppress("UNCHECKED_CAST")
      val moveUp = rememberedMoveUp as () -> Unit
      sourceInformationMarkerEnd(composer)

      sourceInformationMarkerStart(composer, -251646248, "CC(remember):SettingsContent.kt#9igjgp")
      val moveDownInvalid = composer.changed(writableSession) or composer.changed(writableProviderCategories) or
        composer.changed(writablePreferences) or composer.changed(category) or
        composer.changedInstance(categoryStore)
      var rememberedMoveDown: Any? = composer.rememberedValue()
      if (moveDownInvalid || rememberedMoveDown === Composer.Empty) {
        rememberedMoveDown = {
          if (writableSession != null) {
            val preferences = moveIptvCategoryPreference(
              writableProviderCategories.value,
              writablePreferences.value,
              category.id,
              1
            )
            categoryStore.saveOrder(writableSession, selectedSection.value, preferences.orderedIds)
            writablePreferences.value = preferences
          }
        }
        composer.updateRememberedValue(rememberedMoveDown)
      }
      @Suppress("UNCHECKED_CAST")
      val moveDown = rememberedMoveDown as () -> Unit
      sourceInformationMarkerEnd(composer)

      // The trailing 0 passes no change information, so the row compares each argument itself.
      SettingsIptvCategoryManagementRow(
        category,
        hidden,
        pinned,
        canMoveUp,
        canMoveDown,
        toggleVisibility,
        toggleFavorite,
        moveUp,
        moveDown,
        composer,
        0
      )
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}
