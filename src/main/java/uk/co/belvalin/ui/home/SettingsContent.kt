/*
 * Draws the settings screen as a set of pages chosen by a BelvaLinSettingsPage value that the
 * caller owns. SettingsContent picks the page, its header and its back target; each page reads its
 * values from a store once, keeps them in remembered state, and writes each change to the store
 * before updating that state. The categories page is a lazy list whose rows go through
 * ItemsIndexedItemContent and a hand-called composable row. Category moves are worked out by
 * moveIptvCategoryPreference over the whole arranged order. Slow work (catalogue refresh, VPN
 * import and save, avatar import, cache clearing) runs in coroutines from each page's remembered
 * scope, and busy or loading flags gate the buttons while it runs.
 */
package uk.co.belvalin.ui.home

import android.app.Activity
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import uk.co.belvalin.BuildConfig
import uk.co.belvalin.data.iptv.BelvaLinDisplayDensityPreference
import uk.co.belvalin.data.iptv.BelvaLinHomeDestination
import uk.co.belvalin.data.iptv.BelvaLinHomeShortcut
import uk.co.belvalin.data.iptv.BelvaLinIptvCategoryPreferences
import uk.co.belvalin.data.iptv.BelvaLinIptvCategorySection
import uk.co.belvalin.data.iptv.BelvaLinIptvCategoryStore
import uk.co.belvalin.data.iptv.BelvaLinLanguagePreference
import uk.co.belvalin.data.iptv.BelvaLinLiveTvView
import uk.co.belvalin.data.iptv.BelvaLinProfile
import uk.co.belvalin.data.iptv.BelvaLinProfileAvatarKind
import uk.co.belvalin.data.iptv.BelvaLinProfileState
import uk.co.belvalin.data.iptv.BelvaLinProfileStore
import uk.co.belvalin.data.iptv.BelvaLinSettingsStore
import uk.co.belvalin.data.iptv.BelvaLinStartupDestination
import uk.co.belvalin.data.iptv.BelvaLinSubtitleBehaviour
import uk.co.belvalin.data.iptv.BelvaLinThemePreference
import uk.co.belvalin.data.iptv.XtreamCategory
import uk.co.belvalin.data.iptv.XtreamContentRepository
import uk.co.belvalin.data.iptv.XtreamGuideClient
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.applyBelvaLinIptvCategoryPreferences
import uk.co.belvalin.data.iptv.deleteCacheFile
import uk.co.belvalin.data.iptv.deleteDiskCacheResult
import uk.co.belvalin.data.vpn.BelvaLinVpnConnectionState
import uk.co.belvalin.data.vpn.BelvaLinVpnController
import uk.co.belvalin.data.vpn.BelvaLinVpnProfileStore
import uk.co.belvalin.data.vpn.BelvaLinVpnStoredState
import uk.co.belvalin.data.vpn.BelvaLinVpnTunnelState
import uk.co.belvalin.diagnostics.BelvaLinPerformanceDiagnostics

/** The page a settings page returns to; the top-level menu returns to nothing. */
private val BelvaLinSettingsPage.parent: BelvaLinSettingsPage?
    get() = when (this) {
        // The null here is what makes Back on the top-level menu fall through to onExit in
        // SettingsContent.
        BelvaLinSettingsPage.ROOT -> null
        // The categories page is only opened from the content page's section rows, so Back returns
        // there.
        BelvaLinSettingsPage.IPTV_CATEGORIES -> BelvaLinSettingsPage.IPTV_CONTENT
        // Home and shortcuts is opened from the Interface page, so Back returns to Interface
        // instead of the menu.
        BelvaLinSettingsPage.HOME_SHORTCUTS -> BelvaLinSettingsPage.INTERFACE
        else -> BelvaLinSettingsPage.ROOT
    }

/**
 * Used both as the page heading and as the menu label. The when has no else branch, so every page
 * value must be listed here.
 */
private val BelvaLinSettingsPage.title: String
    get() = when (this) {
        BelvaLinSettingsPage.ROOT -> "Settings"
        BelvaLinSettingsPage.PLAYBACK -> "Playback"
        BelvaLinSettingsPage.LIVE_TV -> "Live TV"
        BelvaLinSettingsPage.IPTV_CONTENT -> "IPTV content"
        BelvaLinSettingsPage.IPTV_CATEGORIES -> "IPTV categories"
        BelvaLinSettingsPage.INTERFACE -> "Interface"
        BelvaLinSettingsPage.PROFILES -> "Profiles"
        BelvaLinSettingsPage.HOME_SHORTCUTS -> "Home and shortcuts"
        BelvaLinSettingsPage.VPN -> "VPN"
        BelvaLinSettingsPage.DIAGNOSTICS -> "Diagnostics"
        BelvaLinSettingsPage.ABOUT -> "About"
    }

/**
 * The settings screen: the top-level menu and its pages, each showing what BelvaLinSettingsStore
 * and the page's own store hold. Back on a page opens its parent page; back on the menu calls
 * [onPageChange] with nothing left, through [onExit].
 */
@Composable
internal fun SettingsContent(
    page: BelvaLinSettingsPage,
    iptvSession: XtreamSession?,
    profileState: BelvaLinProfileState,
    onProfileStateChange: (BelvaLinProfileState) -> Unit,
    onHomeLayoutChange: () -> Unit,
    onPageChange: (BelvaLinSettingsPage) -> Unit,
    onExit: () -> Unit,
) {
    val context = LocalContext.current
    // One store shared by the playback, live TV, interface and home pages, created once and built
    // from the application context.
    val settingsStore = remember { BelvaLinSettingsStore(context.applicationContext) }
    // Kept above the pages, so the categories page opens on the section chosen on the content page.
    val categorySection = remember { mutableStateOf(BelvaLinIptvCategorySection.LIVE_TV) }
    // Example: on HOME_SHORTCUTS the parent is INTERFACE, so onPageChange(INTERFACE) is called; on
    // ROOT the parent is null, so onExit runs instead.
    val back: () -> Unit = { page.parent?.let(onPageChange) ?: onExit() }
    // The system Back key and the header's back link both run this same lambda, so they always go
    // to the same page.
    BackHandler(onBack = back)
    // The key includes the page name, so it is different for every page.
    BelvaLinFocusRegion(key = "settings-${page.name}") {
        when (page) {
            // The categories page draws its own LazyColumn, so it skips the scrolling Column.
            // Compose does not allow a lazy list inside a vertically scrolling parent with
            // unbounded height.
            BelvaLinSettingsPage.IPTV_CATEGORIES -> SettingsIptvCategoriesPage(iptvSession, categorySection, back)
            else -> Column(
                Modifier
                    .fillMaxSize()
                    .testTag("settings-page")
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 40.dp, vertical = 32.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (page == BelvaLinSettingsPage.ROOT) {
                    // Only the menu gets the intro. Every other page gets a header whose back text
                    // names the page that Back opens, for example "Interface" on Home and
                    // shortcuts.
                    BelvaLinPageIntro(title = page.title, subtitle = "Playback, appearance, profiles and this device")
                } else {
                    BelvaLinSubpageHeader(
                        backText = page.parent?.title ?: "Settings",
                        title = page.title,
                        subtitle = "",
                        onBack = back,
                    )
                }
                // Sets the gap between the header and the page's first row, on top of the Column's
                // 8 dp spacing.
                Spacer(Modifier.height(6.dp))
                when (page) {
                    BelvaLinSettingsPage.ROOT -> SettingsRootPage(iptvSession, profileState, onPageChange)
                    BelvaLinSettingsPage.PLAYBACK -> SettingsPlaybackPage(settingsStore)
                    BelvaLinSettingsPage.LIVE_TV -> SettingsLiveTvPage(settingsStore)
                    BelvaLinSettingsPage.IPTV_CONTENT -> SettingsIptvContentPage(iptvSession, categorySection, onPageChange)
                    BelvaLinSettingsPage.INTERFACE -> SettingsInterfacePage(settingsStore, onPageChange)
                    BelvaLinSettingsPage.PROFILES -> SettingsProfilesPage(profileState, onProfileStateChange)
                    BelvaLinSettingsPage.HOME_SHORTCUTS -> SettingsHomeShortcutsPage(settingsStore, onHomeLayoutChange)
                    BelvaLinSettingsPage.VPN -> SettingsVpnPage()
                    BelvaLinSettingsPage.DIAGNOSTICS -> SettingsDiagnosticsPage(iptvSession)
                    BelvaLinSettingsPage.ABOUT -> SettingsAboutPage()
                    // Listed only so the when covers every page. The outer when already sends this
                    // page to SettingsIptvCategoriesPage, so this branch never runs.
                    BelvaLinSettingsPage.IPTV_CATEGORIES -> Unit
                }
            }
        }
    }
}

@Composable
private fun SettingsSectionTitle(text: String) {
    // Headings are upper-cased here, so callers pass ordinary text.
    Text(
        text = text.uppercase(),
        modifier = Modifier.padding(top = 10.dp, bottom = 2.dp),
        color = secondaryText,
        fontSize = 8.5.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.55.sp,
    )
}

@Composable
private fun SettingsNote(text: String) {
    Text(text = text, color = secondaryTextBright, fontSize = 10.sp, lineHeight = 14.sp)
}

/** A setting that is on or off: the row shows its state and a click turns it the other way. */
@Composable
private fun SettingsToggleRow(label: String, checked: Boolean, enabled: Boolean = true, onToggle: (Boolean) -> Unit) {
    // The row keeps no state of its own. It shows "On" or "Off" from checked, and a click passes
    // the opposite value (true becomes false), which the caller must save and feed back as
    // checked.
    BelvaLinSelectableRow(
        label = label,
        hint = if (checked) "On" else "Off",
        enabled = enabled,
        onClick = { onToggle(!checked) },
        modifier = Modifier.semantics { selected = checked },
    )
}

/** One choice among several; the chosen row is marked selected for accessibility too. */
@Composable
private fun <T> SettingsChoiceRows(options: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    // Selection is matched with ==, so if selected equals none of the options, no row is marked.
    // For example, a stored 20 s interval against the 10, 15, 30 and 60 s list marks nothing.
    options.forEach { option ->
        BelvaLinRadioRow(
            label = label(option),
            selected = option == selected,
            onClick = { onSelect(option) },
            modifier = Modifier.semantics { this.selected = option == selected },
        )
    }
}

@Composable
private fun SettingsRootPage(
    iptvSession: XtreamSession?,
    profileState: BelvaLinProfileState,
    onPageChange: (BelvaLinSettingsPage) -> Unit,
) {
    // Restriction flags hide whole pages from the menu; feature flags also hide Live TV and VPN
    // when that part of the app is off.
    val restrictions = LocalBelvaLinRestrictions.current
    val features = LocalBelvaLinFeatures.current
    // Collected from the shared connection state, so the VPN row's hint changes as the tunnel
    // connects or drops.
    val vpnState by BelvaLinVpnConnectionState.state.collectAsState()
    // Rebuilt on every composition, so a page appears or disappears as soon as a flag, the session
    // or the profile state changes.
    val entries = buildList {
        if (restrictions.playbackSettings) add(BelvaLinSettingsPage.PLAYBACK to "Audio, subtitles and seeking")
        if (restrictions.liveTvSettings && features.liveTv) add(BelvaLinSettingsPage.LIVE_TV to "Preview, last channel and view")
        // The content page needs a signed-in account, so it is listed only while a session exists.
        if (restrictions.iptvContentSettings && iptvSession != null) {
            add(BelvaLinSettingsPage.IPTV_CONTENT to "Catalogue and categories")
        }
        if (restrictions.interfaceSettings) add(BelvaLinSettingsPage.INTERFACE to "Theme, density and Home")
        // Profiles is always listed. Its hint is the active profile's name, empty if no profile is
        // active, or "Off" when profiles are turned off.
        add(
            BelvaLinSettingsPage.PROFILES to
                if (profileState.enabled) profileState.activeProfile?.name.orEmpty() else "Off",
        )
        if (restrictions.vpnSettings && features.vpn) add(BelvaLinSettingsPage.VPN to vpnState.statusLabel)
        if (restrictions.diagnostics) add(BelvaLinSettingsPage.DIAGNOSTICS to "Performance and cache")
        // About is always listed, and its hint is the app's version name.
        add(BelvaLinSettingsPage.ABOUT to BuildConfig.VERSION_NAME)
    }
    entries.forEach { (target, hint) ->
        BelvaLinSelectableRow(label = target.title, hint = hint, enabled = true, onClick = { onPageChange(target) })
    }
}

/**
 * The only skip lengths offered. Their labels use whole-second division, so 15_000 shows as "15
 * seconds".
 */
private val seekIntervalsMs = listOf(10_000L, 15_000L, 30_000L, 60_000L)

@Composable
private fun SettingsPlaybackPage(settingsStore: BelvaLinSettingsStore) {
    // Each value is read from the store only on first composition. After that, only this page's
    // handlers change it.
    var autoplay by remember { mutableStateOf(settingsStore.loadAutoplayNextEpisode()) }
    var seekInterval by remember { mutableStateOf(settingsStore.loadSeekIntervalMs()) }
    var audioLanguage by remember { mutableStateOf(settingsStore.loadPreferredAudioLanguage()) }
    var subtitleLanguage by remember { mutableStateOf(settingsStore.loadPreferredSubtitleLanguage()) }
    var subtitleBehaviour by remember { mutableStateOf(settingsStore.loadSubtitleBehaviour()) }

    SettingsToggleRow("Autoplay next episode", autoplay) {
        // The store is written before the local state, so what is on screen matches what was
        // saved.
        settingsStore.saveAutoplayNextEpisode(it)
        autoplay = it
    }
    SettingsSectionTitle("Skip forward and back")
    SettingsChoiceRows(seekIntervalsMs, seekInterval, { "${it / 1_000} seconds" }) {
        settingsStore.saveSeekIntervalMs(it)
        // The value is read back from the store instead of using the clicked option, so the rows
        // show whatever the store actually kept.
        seekInterval = settingsStore.loadSeekIntervalMs()
    }
    SettingsSectionTitle("Subtitles")
    SettingsChoiceRows(BelvaLinSubtitleBehaviour.entries, subtitleBehaviour, { it.displayName }) {
        settingsStore.saveSubtitleBehaviour(it)
        subtitleBehaviour = it
    }
    SettingsSectionTitle("Audio language")
    SettingsChoiceRows(BelvaLinLanguagePreference.entries, audioLanguage, { it.displayName }) {
        settingsStore.savePreferredAudioLanguage(it)
        audioLanguage = it
    }
    SettingsSectionTitle("Subtitle language")
    SettingsChoiceRows(BelvaLinLanguagePreference.entries, subtitleLanguage, { it.displayName }) {
        settingsStore.savePreferredSubtitleLanguage(it)
        subtitleLanguage = it
    }
}

/**
 * Shown as "No delay" for 0. Other values are divided by 1000 as a float and formatted with one
 * decimal, so 500 shows as "0.5 seconds" (with the default locale's decimal mark).
 */
private val livePreviewDelaysMs = listOf(0L, 500L, 1_000L, 2_000L, 3_000L)

@Composable
private fun SettingsLiveTvPage(settingsStore: BelvaLinSettingsStore) {
    var previewEnabled by remember { mutableStateOf(settingsStore.loadLivePreviewEnabled()) }
    var previewDelay by remember { mutableStateOf(settingsStore.loadLivePreviewDelayMs()) }
    var rememberChannel by remember { mutableStateOf(settingsStore.loadRememberLastChannel()) }
    var restoreChannel by remember { mutableStateOf(settingsStore.loadRestoreLastChannel()) }
    var liveTvView by remember { mutableStateOf(settingsStore.loadLiveTvView()) }

    SettingsToggleRow("Live preview", previewEnabled) {
        settingsStore.saveLivePreviewEnabled(it)
        previewEnabled = it
    }
    // The delay choices are shown only while preview is on. Turning preview off leaves the stored
    // delay as it was.
    if (previewEnabled) {
        SettingsSectionTitle("Preview delay")
        SettingsChoiceRows(
            livePreviewDelaysMs,
            previewDelay,
            { if (it == 0L) "No delay" else "%.1f seconds".format(it / 1_000f) },
        ) {
            settingsStore.saveLivePreviewDelayMs(it)
            // Read back from the store, as with the seek interval, so the marked row is the stored
            // value.
            previewDelay = settingsStore.loadLivePreviewDelayMs()
        }
    }
    SettingsSectionTitle("Last channel")
    SettingsToggleRow("Remember the last channel", rememberChannel) {
        settingsStore.saveRememberLastChannel(it)
        rememberChannel = it
    }
    // This toggle is disabled while remembering is off. Turning remembering off does not change
    // the saved restore value.
    SettingsToggleRow("Open it when Live TV starts", restoreChannel, enabled = rememberChannel) {
        settingsStore.saveRestoreLastChannel(it)
        restoreChannel = it
    }
    SettingsSectionTitle("Live TV view")
    SettingsChoiceRows(BelvaLinLiveTvView.entries, liveTvView, { it.displayName }) {
        settingsStore.saveLiveTvView(it)
        liveTvView = it
    }
}

@Composable
private fun SettingsIptvContentPage(
    iptvSession: XtreamSession?,
    categorySection: MutableState<BelvaLinIptvCategorySection>,
    onPageChange: (BelvaLinSettingsPage) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null until the first status load finishes; the Catalogue note shows a not-loaded text
    // meanwhile.
    var status by remember { mutableStateOf<XtreamContentRepository.ContentStatus?>(null) }
    // Holds the latest refresh message or, after a failed refresh, its error text. It stays on
    // screen once the refresh ends.
    var progress by remember { mutableStateOf<String?>(null) }
    var refreshing by remember { mutableStateOf(false) }
    // With no session there is nothing to load or manage, so the page stops after the note.
    if (iptvSession == null) {
        SettingsNote("Sign in to an IPTV account to manage its content.")
        return
    }
    // Keyed by the session, so the status is loaded again when the account changes. The load is
    // cancelled if the page leaves composition.
    LaunchedEffect(iptvSession) {
        status = XtreamContentRepository.getStatus(context.applicationContext, iptvSession)
    }
    SettingsSectionTitle("Catalogue")
    SettingsNote(
        status?.let {
            // Formatted in the default locale with a medium date and a short time, taken from the
            // moment the catalogue was stored.
            val updated = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(it.loadedAtMillis))
            "${it.liveChannelCount} channels, ${it.movieCount} movies and ${it.seriesCount} series, updated $updated"
        } ?: "The catalogue has not been loaded on this device yet.",
    )
    progress?.let { SettingsNote(it) }
    // refreshing is set before the coroutine starts, so the button shows loading at once.
    BelvaLinActionButton(
        text = "Refresh IPTV content",
        loading = refreshing,
        onClick = {
            refreshing = true
            scope.launch {
                // Each progress message replaces the one before, so only the latest step is shown.
                val result = XtreamContentRepository.refresh(context.applicationContext, iptvSession) { message ->
                    progress = message
                }
                // On success, the returned status replaces the old one, so the counts update
                // without calling getStatus again.
                result.onSuccess { status = it }
                    .onFailure { progress = it.message ?: "The IPTV content could not be refreshed." }
                // Cleared after either outcome, so a failed refresh does not leave the button
                // loading.
                refreshing = false
            }
        },
    )
    SettingsSectionTitle("Categories")
    // The section is written to the shared state before navigating, so the categories page opens
    // on the section that was clicked.
    BelvaLinIptvCategorySection.entries.forEach { section ->
        BelvaLinSelectableRow(
            label = section.displayName,
            hint = "Hide, pin and reorder",
            enabled = true,
            onClick = {
                categorySection.value = section
                onPageChange(BelvaLinSettingsPage.IPTV_CATEGORIES)
            },
        )
    }
}

@Composable
private fun SettingsIptvCategoriesPage(
    iptvSession: XtreamSession?,
    selectedSection: MutableState<BelvaLinIptvCategorySection>,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Remembered, so the same store serves the whole time this page is open.
    val categoryStore = remember { BelvaLinIptvCategoryStore(context.applicationContext) }
    // The provider's categories for the current section, before any hiding, pinning or ordering is
    // applied.
    val providerCategories = remember { mutableStateOf<List<XtreamCategory>>(emptyList()) }
    val categoryPreferences = remember { mutableStateOf(BelvaLinIptvCategoryPreferences()) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Reading the shared state here means a section button press recomposes the page and restarts
    // the effect below.
    val section = selectedSection.value
    // Keyed by session and section, so switching section cancels any unfinished load and loads
    // that section's preferences and categories.
    LaunchedEffect(iptvSession, section) {
        // With no session, both lists stay as they were and no store is touched.
        if (iptvSession == null) return@LaunchedEffect
        categoryPreferences.value = categoryStore.load(iptvSession, section)
        val appContext = context.applicationContext
        val loaded = when (section) {
            BelvaLinIptvCategorySection.LIVE_TV -> XtreamContentRepository.getLiveCategories(appContext, iptvSession)
            BelvaLinIptvCategorySection.MOVIES -> XtreamContentRepository.getMovieCategories(appContext, iptvSession)
            BelvaLinIptvCategorySection.SERIES -> XtreamContentRepository.getSeriesCategories(appContext, iptvSession)
        }
        // A successful load also clears an error left over from an earlier section.
        loaded.onSuccess {
            providerCategories.value = it
            loadError = null
        }.onFailure {
            // On failure the list is emptied, so categories from another section are not shown
            // under this section's preferences.
            providerCategories.value = emptyList()
            loadError = it.message ?: "The categories could not be loaded."
        }
    }
    // Hidden categories stay in the list so they can be shown again.
    val categories = applyBelvaLinIptvCategoryPreferences(
        providerCategories.value,
        categoryPreferences.value,
        includeHidden = true,
    )
    // Counts categories whose ids are not in hiddenIds. For example, 10 categories with 3 of them
    // hidden give 7.
    val visibleCount = categories.count { it.id !in categoryPreferences.value.hiddenIds }
    // Built again on every composition, so the rows always see the current categories, preferences
    // and count.
    val rowContent = ItemsIndexedItemContent(
        categories,
        categories,
        iptvSession,
        categoryPreferences,
        visibleCount,
        categoryStore,
        providerCategories,
        selectedSection,
    )
    // The content padding matches the Column padding on the other pages, so every page has the
    // same margins.
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("settings-page"),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 40.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The header and buttons are one first item, so they scroll away with the rows.
        item {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                BelvaLinSubpageHeader(
                    backText = BelvaLinSettingsPage.IPTV_CONTENT.title,
                    title = "${section.displayName} categories",
                    subtitle = "Hidden categories leave the lists; pinned ones come first.",
                    onBack = onBack,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // These buttons only change the shared section. The effect above then reloads
                    // the lists for the new section.
                    BelvaLinIptvCategorySection.entries.forEach { option ->
                        BelvaLinActionButton(
                            text = option.displayName,
                            selected = option == section,
                            highlighted = option == section,
                            height = 30.dp,
                            onClick = { selectedSection.value = option },
                        )
                    }
                }
                // The bulk actions need a session to address the store, so they are hidden without
                // one.
                if (iptvSession != null) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each bulk action writes to the store and then reloads the preferences
                        // from it, so the list shows what was saved.
                        BelvaLinActionButton(text = "Show all", height = 30.dp, onClick = {
                            categoryStore.showAll(iptvSession, section)
                            categoryPreferences.value = categoryStore.load(iptvSession, section)
                        })
                        BelvaLinActionButton(text = "Provider order", height = 30.dp, onClick = {
                            categoryStore.restoreProviderOrder(iptvSession, section)
                            categoryPreferences.value = categoryStore.load(iptvSession, section)
                        })
                        // Reset clears this section's stored preferences through the store; the
                        // reload then shows its result.
                        BelvaLinActionButton(text = "Reset", height = 30.dp, destructive = true, onClick = {
                            categoryStore.resetSection(iptvSession, section)
                            categoryPreferences.value = categoryStore.load(iptvSession, section)
                        })
                    }
                }
                // Load errors appear under the buttons, inside the header item.
                loadError?.let { SettingsNote(it) }
            }
        }
        // Rows are keyed by category id, so a row keeps its identity when moved. Compose rejects
        // duplicate keys, so ids must be unique in the list. Each row calls rowContent by hand,
        // passing the current composer and a changed mask of 0.
        items(
            count = categories.size,
            key = ItemsIndexedKey({ _, item -> (item as XtreamCategory).id }, categories),
            contentType = ItemsIndexedContentType(categories),
        ) { index ->
            rowContent(this, index, currentComposer, 0)
        }
    }
}

/**
 * Moves [categoryId] one place up ([step] -1) or down ([step] 1) among the categories that share
 * its pinned state, in the order the lists show; the whole order is returned, so the saved order
 * holds every category.
 */
internal fun moveIptvCategoryPreference(
    categories: List<XtreamCategory>,
    preferences: BelvaLinIptvCategoryPreferences,
    categoryId: String,
    step: Int,
): BelvaLinIptvCategoryPreferences {
    // The full id order as the lists show it, hidden categories included, so hidden ones keep
    // their place in the saved order.
    val arranged = applyBelvaLinIptvCategoryPreferences(categories, preferences, includeHidden = true).map { it.id }
    // A category only moves within its own group: pinned ones among pinned, the rest among the
    // rest.
    val pinned = categoryId in preferences.pinnedIds
    // Example: arranged [a, b, c, d] with pinned {a, c} gives group [a, c] for a or c, and [b, d]
    // for b or d.
    val group = arranged.filter { (it in preferences.pinnedIds) == pinned }
    val index = group.indexOf(categoryId)
    val target = index + step
    // An id not among the categories gives index -1. Moving the first up or the last down gives a
    // target outside the group. In both cases the preferences come back unchanged.
    if (index < 0 || target !in group.indices) return preferences
    // In the example, moving c up gives index 1 and target 0, so the other id is a.
    val other = group[target]
    val ordered = arranged.toMutableList()
    val from = ordered.indexOf(categoryId)
    val to = ordered.indexOf(other)
    // Swapping the two ids in the full list turns [a, b, c, d] into [c, b, a, d]. Both are still
    // first and third, so the unpinned b and d keep their places.
    ordered[from] = other
    ordered[to] = categoryId
    // Only the order is replaced; copy keeps the pinned and hidden sets as they were.
    return preferences.copy(orderedIds = ordered)
}

/** A row of the category list: the name, its state, and hide, pin and move actions. */
@Composable
private fun SettingsIptvCategoryRow(
    category: XtreamCategory,
    hidden: Boolean,
    pinned: Boolean,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    onToggleVisibility: () -> Unit,
    onToggleFavorite: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
) {
    SettingsManagementRow(
        title = category.name,
        hint = when {
            // Hidden wins over pinned, so a hidden pinned category shows "Hidden".
            hidden -> "Hidden"
            pinned -> "Pinned"
            else -> ""
        },
        dimmed = hidden,
    ) {
        // Each focus key combines the action and the category id, so buttons in different rows get
        // different keys.
        BelvaLinActionButton(text = if (hidden) "Show" else "Hide", height = 28.dp, focusKey = "visibility:${category.id}", onClick = onToggleVisibility)
        BelvaLinActionButton(text = if (pinned) "Unpin" else "Pin", height = 28.dp, focusKey = "pin:${category.id}", onClick = onToggleFavorite)
        // Up and Down are disabled at the ends of the category's group.
        BelvaLinActionButton(text = "Up", height = 28.dp, enabled = canMoveUp, focusKey = "up:${category.id}", onClick = onMoveUp)
        BelvaLinActionButton(text = "Down", height = 28.dp, enabled = canMoveDown, focusKey = "down:${category.id}", onClick = onMoveDown)
    }
}

/**
 * The row is held as a value so that SettingsIptvCategoryManagementRow can call it with a composer
 * and flags of its own, without the usual composable call syntax.
 */
private val settingsIptvCategoryManagementRow: @Composable (
    XtreamCategory, Boolean, Boolean, Boolean, Boolean, () -> Unit, () -> Unit, () -> Unit, () -> Unit,
) -> Unit = { category, hidden, pinned, canMoveUp, canMoveDown, onToggleVisibility, onToggleFavorite, onMoveUp, onMoveDown ->
    SettingsIptvCategoryRow(category, hidden, pinned, canMoveUp, canMoveDown, onToggleVisibility, onToggleFavorite, onMoveUp, onMoveDown)
}

/**
 * The category row in the form ItemsIndexedItemContent calls it: the composer and change flags
 * are passed by hand, as compiled composable calls pass them, to the composable lambda above.
 */
internal fun SettingsIptvCategoryManagementRow(
    category: XtreamCategory,
    hidden: Boolean,
    pinned: Boolean,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    onToggleVisibility: () -> Unit,
    onToggleFavorite: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    composer: Composer,
    changed: Int,
) {
    (settingsIptvCategoryManagementRow as ComposableLambda)
        .invoke(category, hidden, pinned, canMoveUp, canMoveDown, onToggleVisibility, onToggleFavorite, onMoveUp, onMoveDown, composer, changed)
}

/** A list row with a title, a short state hint and its own buttons at the end. */
@Composable
private fun SettingsManagementRow(
    title: String,
    hint: String,
    dimmed: Boolean = false,
    actions: @Composable () -> Unit,
) {
    // The title takes the space left over and is cut with an ellipsis, so the hint and buttons
    // always keep their width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 40.dp)
            .belvaLinGlassSurface(focused = false)
            .padding(horizontal = 14.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = if (dimmed) secondaryText else primaryText,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // A blank hint is left out entirely, so the row's spacing does not leave a gap for empty
        // text.
        if (hint.isNotBlank()) {
            Text(text = hint, color = accentText, fontSize = 9.sp, maxLines = 1)
        }
        // The caller's buttons go last, at the end of the row.
        actions()
    }
}

@Composable
private fun SettingsInterfacePage(
    settingsStore: BelvaLinSettingsStore,
    onPageChange: (BelvaLinSettingsPage) -> Unit,
) {
    // Only the startup choice is kept locally. Theme and density are read from their controllers
    // on each composition.
    var startup by remember { mutableStateOf(settingsStore.loadStartupDestination()) }
    val theme = BelvaLinThemeController.currentTheme
    val density = BelvaLinDisplayDensityController.currentPreference

    SettingsSectionTitle("Theme")
    SettingsChoiceRows(BelvaLinThemePreference.entries, theme, { it.displayName }) {
        // Saved for later launches, then applied through the controller; the page keeps no copy of
        // the theme.
        settingsStore.saveThemePreference(it)
        BelvaLinThemeController.setTheme(it)
    }
    // Explains the theme that is in effect now, under the choices.
    SettingsNote(theme.description)
    SettingsSectionTitle("Display density")
    SettingsChoiceRows(BelvaLinDisplayDensityPreference.entries, density, { it.displayName }) {
        // Same order as the theme: save first, then apply through the controller.
        settingsStore.saveDisplayDensityPreference(it)
        BelvaLinDisplayDensityController.setPreference(it)
    }
    SettingsNote(density.description)
    SettingsSectionTitle("Open on start")
    SettingsChoiceRows(BelvaLinStartupDestination.entries, startup, { it.displayName }) {
        settingsStore.saveStartupDestination(it)
        startup = it
    }
    SettingsSectionTitle("Home")
    BelvaLinSelectableRow(
        label = BelvaLinSettingsPage.HOME_SHORTCUTS.title,
        hint = "Choose and order",
        enabled = true,
        onClick = { onPageChange(BelvaLinSettingsPage.HOME_SHORTCUTS) },
    )
}

@Composable
private fun SettingsHomeShortcutsPage(settingsStore: BelvaLinSettingsStore, onHomeLayoutChange: () -> Unit) {
    // Bumped after every save so the rows read the store again.
    var version by remember { mutableIntStateOf(0) }
    // Bumping version invalidates the four remember(version) reads below, so the rows show the
    // store's new order and enabled sets. The caller is also told the Home layout changed.
    val changed = {
        version++
        onHomeLayoutChange()
    }
    // Read again only when version changes. Other recompositions reuse the lists read last time.
    val destinationOrder = remember(version) { settingsStore.loadHomeDestinationOrder() }
    val enabledDestinations = remember(version) { settingsStore.loadEnabledHomeDestinations() }
    val shortcutOrder = remember(version) { settingsStore.loadHomeShortcutOrder() }
    val enabledShortcuts = remember(version) { settingsStore.loadEnabledHomeShortcuts() }

    SettingsSectionTitle("Destinations")
    // Rows follow the saved order. Up is disabled on the first row and Down on the last, so a move
    // never hits the clamp in moved.
    destinationOrder.forEachIndexed { index, destination ->
        val enabled = destination in enabledDestinations
        SettingsOrderRow(
            title = destination.displayName,
            enabled = enabled,
            canMoveUp = index > 0,
            canMoveDown = index < destinationOrder.lastIndex,
            onToggle = {
                settingsStore.saveHomeDestinationEnabled(destination, !enabled)
                changed()
            },
            onMove = { step ->
                settingsStore.saveHomeDestinationOrder(destinationOrder.moved(index, step))
                changed()
            },
        )
    }
    SettingsSectionTitle("Shortcuts")
    // Shortcuts work like the destinations above: toggle or move, save the whole list, then call
    // changed.
    shortcutOrder.forEachIndexed { index, shortcut ->
        val enabled = shortcut in enabledShortcuts
        SettingsOrderRow(
            title = shortcut.displayName,
            enabled = enabled,
            canMoveUp = index > 0,
            canMoveDown = index < shortcutOrder.lastIndex,
            onToggle = {
                settingsStore.saveHomeShortcutEnabled(shortcut, !enabled)
                changed()
            },
            onMove = { step ->
                settingsStore.saveHomeShortcutOrder(shortcutOrder.moved(index, step))
                changed()
            },
        )
    }
}

/**
 * Takes the item out and puts it back at the clamped target. Example: [A, B, C] with index 0 and
 * step 1 removes A, leaving [B, C], then inserts it at 1, giving [B, A, C]. Index 2 with step 1
 * clamps to 2 and the list is unchanged.
 */
private fun <T> List<T>.moved(index: Int, step: Int): List<T> {
    val target = (index + step).coerceIn(indices)
    return toMutableList().apply { add(target, removeAt(index)) }
}

@Composable
private fun SettingsOrderRow(
    title: String,
    enabled: Boolean,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    onToggle: () -> Unit,
    onMove: (Int) -> Unit,
) {
    // A disabled entry shows "Hidden" and is dimmed; an enabled one shows no hint.
    SettingsManagementRow(title = title, hint = if (enabled) "" else "Hidden", dimmed = !enabled) {
        // Focus keys here are built from the title, not an id.
        BelvaLinActionButton(text = if (enabled) "Hide" else "Show", height = 28.dp, focusKey = "toggle:$title", onClick = onToggle)
        // Up passes -1 and Down passes 1, the step that moved adds to the index.
        BelvaLinActionButton(text = "Up", height = 28.dp, enabled = canMoveUp, focusKey = "up:$title", onClick = { onMove(-1) })
        BelvaLinActionButton(text = "Down", height = 28.dp, enabled = canMoveDown, focusKey = "down:$title", onClick = { onMove(1) })
    }
}

@Composable
private fun SettingsProfilesPage(
    profileState: BelvaLinProfileState,
    onProfileStateChange: (BelvaLinProfileState) -> Unit,
) {
    val context = LocalContext.current
    // Each store call below returns the whole new profile state, which is passed to
    // onProfileStateChange. This page shows only what the caller passes back.
    val profileStore = remember { BelvaLinProfileStore(context.applicationContext) }
    // The profile being edited: null while no editor is open, an empty id for a new profile.
    var editingId by remember { mutableStateOf<String?>(null) }

    // With profiles off, the page shows only the explanation and the button that turns them on.
    if (!profileState.enabled) {
        SettingsNote("Profiles keep watchlists and reminders apart for each person using this device.")
        BelvaLinActionButton(text = "Turn on profiles", primary = true, onClick = {
            onProfileStateChange(profileStore.enableProfiles())
        })
        return
    }
    // Copied to a local value because a delegated var cannot be smart-cast to non-null.
    val editing = editingId
    if (editing != null) {
        SettingsProfileEditor(
            profile = profileState.profiles.firstOrNull { it.id == editing },
            profileStore = profileStore,
            onSaved = {
                onProfileStateChange(it)
                editingId = null
            },
            onCancel = { editingId = null },
        )
        return
    }
    // Each row is marked current by comparing its id with the active profile's id.
    profileState.profiles.forEach { profile ->
        val active = profile.id == profileState.activeProfile?.id
        SettingsProfileRow(profile = profile, active = active) {
            // The active profile has no Switch to button.
            if (!active) {
                BelvaLinActionButton(text = "Switch to", height = 28.dp, focusKey = "switch:${profile.id}", onClick = {
                    onProfileStateChange(profileStore.setActiveProfile(profile.id))
                })
            }
            // Edit only opens the editor; nothing is saved until the editor's save.
            BelvaLinActionButton(text = "Edit", height = 28.dp, focusKey = "edit:${profile.id}", onClick = { editingId = profile.id })
            // The store keeps at least one profile.
            BelvaLinActionButton(
                text = "Delete",
                height = 28.dp,
                destructive = true,
                enabled = profileState.profiles.size > 1,
                focusKey = "delete:${profile.id}",
                onClick = { onProfileStateChange(profileStore.deleteProfile(profile.id)) },
            )
        }
    }
    // Add profile is hidden once the store's limit is reached.
    if (profileState.profiles.size < BelvaLinProfileStore.MAX_PROFILES) {
        BelvaLinActionButton(text = "Add profile", primary = true, onClick = { editingId = "" })
    }
    SettingsSectionTitle("On start")
    // The toggle shows profileState.askOnStartup, so it flips only after the caller passes the new
    // state back.
    SettingsToggleRow("Ask who's watching", profileState.askOnStartup) {
        onProfileStateChange(profileStore.setAskOnStartup(it))
    }
    Spacer(Modifier.height(8.dp))
    // Turning profiles off sends the store's new state up; the page then shows only the turn-on
    // note.
    BelvaLinActionButton(text = "Turn off profiles", onClick = { onProfileStateChange(profileStore.disableProfiles()) })
}

@Composable
private fun SettingsProfileRow(profile: BelvaLinProfile, active: Boolean, actions: @Composable () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 46.dp)
            .belvaLinGlassSurface(focused = false, selected = active)
            .padding(horizontal = 14.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The avatar and the glass surface both follow the active flag, so the current profile
        // stands out.
        BelvaLinProfileAvatar(profile = profile, modifier = Modifier.size(32.dp), selected = active)
        Text(
            text = profile.name,
            modifier = Modifier.weight(1f),
            color = primaryText,
            fontSize = 12.sp,
            fontWeight = if (active) FontWeight.SemiBold else FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The "CURRENT" label sits before the buttons, which come last.
        if (active) Text(text = "CURRENT", color = accentText, fontSize = 8.sp, fontWeight = FontWeight.Bold)
        actions()
    }
}

/**
 * Names a profile and picks its avatar, built in or a picture from the device. A picture imported
 * here and not saved is removed again.
 */
@Composable
private fun SettingsProfileEditor(
    profile: BelvaLinProfile?,
    profileStore: BelvaLinProfileStore,
    onSaved: (BelvaLinProfileState) -> Unit,
    onCancel: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // These values come from profile only on first composition, so a change to the profile while
    // the editor is open is not picked up.
    var name by remember { mutableStateOf(profile?.name.orEmpty()) }
    var avatarKind by remember { mutableStateOf(profile?.avatarKind ?: BelvaLinProfileAvatarKind.BUILT_IN) }
    var avatarValue by remember { mutableStateOf(profile?.avatarValue ?: BelvaLinProfile.DEFAULT_AVATAR_VALUE) }
    // The path of a picture imported in this editor that has not been saved yet; null when there
    // is none.
    var importedAvatar by remember { mutableStateOf<String?>(null) }
    var feedback by remember { mutableStateOf<String?>(null) }
    // Deletes the unsaved picture through the store, if there is one, and forgets its path.
    val discardImported = {
        importedAvatar?.let(profileStore::discardImportedCustomAvatar)
        importedAvatar = null
    }
    // A null uri means nothing was picked, so nothing changes.
    val pickPicture = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            scope.launch {
                // The import runs on the IO dispatcher and gives back a stored path, or null if
                // the picture could not be used.
                val path = withContext(Dispatchers.IO) { profileStore.importCustomAvatar(uri) }
                if (path == null) {
                    feedback = "That picture could not be used."
                } else {
                    // An earlier unsaved import is deleted before the new one replaces it, so at
                    // most one unsaved picture exists.
                    discardImported()
                    importedAvatar = path
                    avatarKind = BelvaLinProfileAvatarKind.CUSTOM
                    avatarValue = path
                    feedback = null
                }
            }
        }
    }

    SettingsSectionTitle(if (profile == null) "New profile" else "Edit profile")
    TvLoginTextField(value = name, onValueChange = { name = it }, label = "Profile name", finalField = true)
    SettingsSectionTitle("Avatar")
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // A built-in option is marked only while the avatar kind is BUILT_IN and the normalised
        // stored value equals the option's id.
        BelvaLinBuiltInAvatarCatalog.options.forEach { option ->
            val chosen = avatarKind == BelvaLinProfileAvatarKind.BUILT_IN &&
                BelvaLinBuiltInAvatarCatalog.normaliseId(avatarValue) == option.id
            SettingsAvatarChoice(
                label = option.displayName,
                avatarKind = BelvaLinProfileAvatarKind.BUILT_IN,
                avatarValue = option.id,
                chosen = chosen,
            ) {
                // Picking a built-in avatar keeps importedAvatar, so Cancel still deletes the
                // imported picture.
                avatarKind = BelvaLinProfileAvatarKind.BUILT_IN
                avatarValue = option.id
            }
        }
        // The picture tile appears only while a custom avatar is chosen, and clicking it does
        // nothing.
        if (avatarKind == BelvaLinProfileAvatarKind.CUSTOM) {
            SettingsAvatarChoice("Picture", BelvaLinProfileAvatarKind.CUSTOM, avatarValue, chosen = true) {}
        }
    }
    // Only image types are offered by the picker.
    BelvaLinActionButton(text = "Choose a picture", height = 30.dp, onClick = { pickPicture.launch("image/*") })
    feedback?.let { SettingsNote(it) }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Creates when there was no profile and updates otherwise. importedAvatar is cleared
        // before onSaved, so the saved picture is no longer treated as unsaved.
        BelvaLinActionButton(text = if (profile == null) "Create profile" else "Save", primary = true, onClick = {
            val saved = if (profile == null) {
                profileStore.createProfile(name, avatarKind, avatarValue)
            } else {
                profileStore.updateProfile(profile.id, name, avatarKind, avatarValue)
            }
            importedAvatar = null
            onSaved(saved)
        })
        // Cancel deletes any unsaved picture before closing the editor.
        BelvaLinActionButton(text = "Cancel", onClick = {
            discardImported()
            onCancel()
        })
    }
}

@Composable
private fun SettingsAvatarChoice(
    label: String,
    avatarKind: BelvaLinProfileAvatarKind,
    avatarValue: String,
    chosen: Boolean,
    onClick: () -> Unit,
) {
    // Tracks focus for this tile only, so only the focused avatar draws the ring.
    var focused by remember { mutableStateOf(false) }
    // The padding comes after the border and click modifiers, so the avatar sits inside the focus
    // ring and the whole 40 dp box takes clicks. The RadioButton role and selected state tell
    // accessibility which avatar is chosen.
    Box(
        modifier = Modifier
            .size(40.dp)
            .belvaLinRememberFocus("avatar:$label")
            .onFocusChanged { focused = it.isFocused }
            .then(if (focused) Modifier.border(2.dp, focusBorder, CircleShape) else Modifier)
            .semantics { selected = chosen }
            .clickable(role = Role.RadioButton, onClickLabel = label, onClick = onClick)
            .padding(3.dp),
    ) {
        BelvaLinProfileAvatar(
            avatarKind = avatarKind,
            avatarValue = avatarValue,
            modifier = Modifier.fillMaxSize(),
            selected = chosen,
        )
    }
}

@Composable
private fun SettingsVpnPage() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val restrictions = LocalBelvaLinRestrictions.current
    val profileStore = remember { BelvaLinVpnProfileStore(context.applicationContext) }
    // One HTTP client for as long as this page stays composed, used for profile downloads.
    val httpClient = remember { OkHttpClient() }
    val connection by BelvaLinVpnConnectionState.state.collectAsState()
    // Empty until the first load below finishes, so the page first shows no profiles.
    val storedState = remember { mutableStateOf(BelvaLinVpnStoredState()) }
    val busy = remember { mutableStateOf(false) }
    val feedback = remember { mutableStateOf("") }
    // The form fields below outlive the editor being closed, so reopening it shows what was typed
    // before.
    val showProfileEditor = remember { mutableStateOf(false) }
    val configUrl = remember { mutableStateOf("") }
    val importedConfig = remember { mutableStateOf("") }
    val importedSource = remember { mutableStateOf("") }
    val profileName = remember { mutableStateOf("") }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val autoConnect = remember { mutableStateOf(false) }
    val connectBeforeIptv = remember { mutableStateOf(true) }
    val allowLocalLan = remember { mutableStateOf(true) }
    // The stored profiles are read once when the page opens. Later changes come from the store
    // calls below, which update storedState.
    LaunchedEffect(Unit) { storedState.value = profileStore.loadState() }

    // Read again on every composition, so Connect follows the latest active profile.
    val activeProfile = storedState.value.activeProfile
    // RESULT_OK means Android granted the VPN permission, so the active profile is connected. Any
    // other result shows a note instead.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            activeProfile?.let { BelvaLinVpnController.connect(context, it.id) }
        } else {
            feedback.value = "Android did not allow the VPN connection."
        }
    }
    // A null uri means the picker was closed without a file, so nothing happens.
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) {
            scope.launch {
                // Runs in the page's scope and gets the state holders for busy, feedback, the
                // config, its source and the name, instead of plain values.
                importVpnProfile(busy, context, uri, feedback, importedConfig, importedSource, profileName)
            }
        }
    }

    SettingsSectionTitle("Connection")
    // Nulls are dropped and repeated texts are removed before joining. For example, "Connected",
    // "Home" and a stage also reading "Connected" give "Connected  ·  Home".
    SettingsNote(
        listOfNotNull(connection.statusLabel, connection.profileName, connection.stage, connection.message)
            .distinct()
            .joinToString("  ·  "),
    )
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Connect is shown only when the tunnel is disconnected or in error; every other state
        // shows Disconnect.
        if (connection.state == BelvaLinVpnTunnelState.DISCONNECTED || connection.state == BelvaLinVpnTunnelState.ERROR) {
            // A non-null request from preparePermission is launched to ask the user, and the
            // result handler above then connects. A null request means the app can connect at
            // once.
            BelvaLinActionButton(text = "Connect", primary = true, enabled = activeProfile != null, onClick = {
                val profile = activeProfile ?: return@BelvaLinActionButton
                val request = BelvaLinVpnController.preparePermission(context)
                if (request != null) permission.launch(request) else BelvaLinVpnController.connect(context, profile.id)
            })
        } else {
            BelvaLinActionButton(text = "Disconnect", onClick = { BelvaLinVpnController.disconnect(context) })
        }
    }
    SettingsSectionTitle("Profiles")
    // The note and the list below cover each other: the note shows only while the list is empty.
    if (storedState.value.profiles.isEmpty()) SettingsNote("No OpenVPN profile has been added yet.")
    storedState.value.profiles.forEach { profile ->
        val active = profile.id == activeProfile?.id
        // The active profile shows "Active"; the others show their remote summary.
        SettingsManagementRow(
            title = profile.name,
            hint = if (active) "Active" else profile.remoteSummary,
        ) {
            if (!active) {
                // Switching runs in the page's scope, and the helper writes the new state into
                // storedState.
                BelvaLinActionButton(text = "Use", height = 28.dp, focusKey = "use:${profile.id}", onClick = {
                    scope.launch { setActiveVpnProfile(profileStore, profile, storedState) }
                })
            }
            if (restrictions.vpnProfileEditing) {
                // Delete appears only when profile editing is allowed by the restrictions.
                BelvaLinActionButton(text = "Delete", height = 28.dp, destructive = true, focusKey = "delete:${profile.id}", onClick = {
                    scope.launch { deleteVpnProfile(profileStore, profile, storedState) }
                })
            }
        }
    }
    // Adding profiles is hidden when editing is restricted, but connecting and switching stay
    // available.
    if (restrictions.vpnProfileEditing) {
        if (!showProfileEditor.value) {
            BelvaLinActionButton(text = "Add OpenVPN profile", primary = true, onClick = { showProfileEditor.value = true })
        } else {
            SettingsSectionTitle("New profile")
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // Disabled while busy, so only one import or download runs at a time.
                BelvaLinActionButton(text = "Import .ovpn file", enabled = !busy.value, onClick = { pickFile.launch(arrayOf("*/*")) })
            }
            TvLoginTextField(value = configUrl.value, onValueChange = { configUrl.value = it }, label = "Profile URL (https)")
            // Enabled only when not busy and the URL field is not blank.
            BelvaLinActionButton(text = "Download profile", enabled = !busy.value && configUrl.value.isNotBlank(), onClick = {
                scope.launch {
                    importOpenVpnProfile(configUrl, feedback, busy, httpClient, importedConfig, importedSource, profileName)
                }
            })
            // The name, credential and option fields appear only after a configuration has been
            // imported or downloaded.
            if (importedConfig.value.isNotBlank()) {
                TvLoginTextField(value = profileName.value, onValueChange = { profileName.value = it }, label = "Profile name")
                TvLoginTextField(value = username.value, onValueChange = { username.value = it }, label = "VPN username")
                TvLoginTextField(value = password.value, onValueChange = { password.value = it }, label = "VPN password", password = true, finalField = true)
                SettingsToggleRow("Connect when BelvaLin starts", autoConnect.value) { autoConnect.value = it }
                SettingsToggleRow("Connect before IPTV", connectBeforeIptv.value) { connectBeforeIptv.value = it }
                SettingsToggleRow("Allow local network access", allowLocalLan.value) { allowLocalLan.value = it }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Saving needs a configuration and a non-blank name, and nothing else may be
                // running.
                BelvaLinActionButton(
                    text = "Save profile",
                    primary = true,
                    enabled = !busy.value && importedConfig.value.isNotBlank() && profileName.value.isNotBlank(),
                    onClick = {
                        scope.launch {
                            // Gets every form state holder, together with storedState and the
                            // editor flag, instead of plain values.
                            saveVpnProfile(
                                profileStore, busy, profileName, importedConfig, importedSource, username, password,
                                autoConnect, connectBeforeIptv, allowLocalLan, storedState, feedback, configUrl,
                                showProfileEditor,
                            )
                        }
                    },
                )
                // Cancel only hides the editor; the imported configuration and entered values stay
                // in state.
                BelvaLinActionButton(text = "Cancel", onClick = { showProfileEditor.value = false })
            }
        }
    }
    // Shows the last message from the permission result or a helper, until something replaces it.
    if (feedback.value.isNotBlank()) SettingsNote(feedback.value)
}

@Composable
private fun SettingsDiagnosticsPage(iptvSession: XtreamSession?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A snapshot is taken once when the page opens; the figures change only through Update
    // figures.
    var snapshot by remember { mutableStateOf(BelvaLinPerformanceDiagnostics.snapshot()) }
    var clearing by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<String?>(null) }
    // A missing timing shows "Not measured" instead of a number.
    val milliseconds = { value: Long? -> value?.let { "$it ms" } ?: "Not measured" }
    // Divides by 1_048_576, so 52_428_800 bytes shows as "50.0 MB".
    val megabytes = { bytes: Long -> "%.1f MB".format(bytes / 1_048_576f) }

    SettingsSectionTitle("Performance")
    // Whole seconds by integer division, so 90_500 ms shows as "90 s".
    SettingsDiagnosticLine("Running for", "${snapshot.processUptimeMs / 1_000} s")
    SettingsDiagnosticLine("Startup", milliseconds(snapshot.startupGateMs))
    SettingsDiagnosticLine("Home restore", milliseconds(snapshot.homeRestoreMs))
    SettingsDiagnosticLine(
        "Catalogue warm-up",
        milliseconds(snapshot.catalogueWarmupMs) +
            when (snapshot.catalogueWarmupRefreshedProvider) {
                // A null flag means nothing is known about the warm-up source, so nothing is added
                // after the time.
                true -> " (refreshed from the provider)"
                false -> " (from the device)"
                null -> ""
            },
    )
    SettingsDiagnosticLine("Memory", "${megabytes(snapshot.heapUsedBytes)} of ${megabytes(snapshot.heapMaxBytes)}")
    SettingsDiagnosticLine("Native memory", megabytes(snapshot.nativeHeapBytes))
    SettingsDiagnosticLine("Foreground / background", "${snapshot.foregroundTransitions} / ${snapshot.backgroundTransitions}")
    // The last trim level is added only when one has been recorded, for example "3, last level
    // 40".
    SettingsDiagnosticLine(
        "Memory warnings",
        "${snapshot.memoryTrimEvents}" + (snapshot.lastMemoryTrimLevel?.let { ", last level $it" } ?: ""),
    )
    // Takes a new snapshot; the lines above read it on the next composition.
    BelvaLinActionButton(text = "Update figures", height = 30.dp, onClick = { snapshot = BelvaLinPerformanceDiagnostics.snapshot() })

    SettingsSectionTitle("Cache")
    // Without a session there are no cache keys to build, so the clear button is not offered.
    if (iptvSession == null) {
        SettingsNote("No IPTV account is signed in, so nothing is cached.")
    } else {
        SettingsNote("Removes the catalogue and guide kept on this device; they load again from the provider.")
        BelvaLinActionButton(
            text = "Clear cached content",
            loading = clearing,
            testTag = "settings-clear-cache",
            onClick = {
                clearing = true
                scope.launch {
                    // The helper does the file work on IO and returns the sentence to show, which
                    // replaces any earlier result.
                    result = clearIptvCache(context.applicationContext, iptvSession)
                    clearing = false
                }
            },
        )
        result?.let {
            Text(it, modifier = Modifier.testTag("settings-cache-result"), color = primaryText, fontSize = 10.sp)
        }
    }
}

/**
 * Deletes the account's cached catalogue and guide files and drops the guide held in memory;
 * returns the sentence the page shows.
 */
private suspend fun clearIptvCache(context: android.content.Context, session: XtreamSession): String =
    withContext(Dispatchers.IO) {
        // The in-memory guide is dropped as well, so the next guide request cannot be served from
        // memory.
        XtreamGuideClient.cachedGuide = null
        // Each cache is keyed by its own session key, so only this account's files are removed.
        val content = XtreamContentRepository.deleteCacheFile(context, XtreamContentRepository.buildSessionKey(session))
        val guide = XtreamGuideClient.deleteDiskCacheResult(context, XtreamGuideClient.buildSessionKey(session))
        // The catalogue's failure is reported in preference to the guide's, and a failure wins
        // over any success.
        val failure = content.exceptionOrNull() ?: guide.exceptionOrNull()
        when {
            // A failure with no message is reported by its exception class's simple name.
            failure != null -> "The cache could not be cleared: ${failure.message ?: failure::class.java.simpleName}"
            // Either deletion returning true counts as cleared. For example, catalogue true and
            // guide false still gives the cleared message; both false gives "Nothing was cached".
            content.getOrDefault(false) || guide.getOrDefault(false) -> "Cleared the cached catalogue and guide."
            else -> "Nothing was cached on this device."
        }
    }

@Composable
private fun SettingsDiagnosticLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // The fixed 180 dp label column makes all the values start at the same point.
        Text(text = label, modifier = Modifier.width(180.dp), color = secondaryText, fontSize = 10.sp)
        Text(text = value, color = primaryText, fontSize = 10.sp)
    }
}

@Composable
private fun SettingsAboutPage() {
    // About shows only the wordmark and the version line.
    BelvaLinWordmark()
    BelvaLinVersionLine("Version ${BuildConfig.VERSION_NAME}")
}
