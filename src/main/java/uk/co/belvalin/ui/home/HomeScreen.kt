/*
 * Hosts the signed-in app: HomeScreen owns the sessions, the profile state, the current
 * HomeSection and the pending open requests, and shows a sidebar beside that section's content.
 * Destinations and shortcuts are recomputed from the settings store, the feature flags and which
 * accounts are signed in, and the start section is chosen from them once. Sections hand work to
 * one another by setting a pending request and switching section in one step; the receiving
 * content takes the request and clears it through its callback. The private helpers filter the
 * saved orders, map destinations to startup choices and card graphics, and draw the sidebar and
 * overview pieces.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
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
import androidx.compose.ui.viewinterop.AndroidView
import androidx.tv.material3.Text
import uk.co.belvalin.BuildConfig
import uk.co.belvalin.data.iptv.BelvaLinHomeDestination
import uk.co.belvalin.data.iptv.BelvaLinHomeShortcut
import uk.co.belvalin.data.iptv.BelvaLinHomeShortcutGroup
import uk.co.belvalin.data.iptv.BelvaLinHomeSource
import uk.co.belvalin.data.iptv.BelvaLinLiveTvView
import uk.co.belvalin.data.iptv.BelvaLinProfileStore
import uk.co.belvalin.data.iptv.BelvaLinSettingsStore
import uk.co.belvalin.data.iptv.BelvaLinStartupDestination
import uk.co.belvalin.data.iptv.FavouriteCategory
import uk.co.belvalin.data.iptv.MediaServerMediaItem
import uk.co.belvalin.data.iptv.MediaServerSession
import uk.co.belvalin.data.iptv.XtreamMovie
import uk.co.belvalin.data.iptv.XtreamSeries
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.XtreamStream
import uk.co.belvalin.deployment.BelvaLinFeatures
import uk.co.belvalin.diagnostics.BelvaLinPerformanceDiagnostics

/** Where the home screen is: its overview, a home destination, a shortcut, or a settings page. */
internal sealed interface HomeSection {
    /**
     * Data object and data classes give value equality, which the sidebar relies on when it
     * compares the current section with a freshly built Destination or Shortcut. Their toString
     * also differs per destination, shortcut and page, which is what makes section.toString()
     * usable as a navigation key.
     */
    data object Overview : HomeSection
    data class Destination(val destination: BelvaLinHomeDestination) : HomeSection
    data class Shortcut(val shortcut: BelvaLinHomeShortcut) : HomeSection
    /**
     * Settings() with no argument opens the root settings page, which is what the sidebar's
     * Settings item creates.
     */
    data class Settings(val page: BelvaLinSettingsPage = BelvaLinSettingsPage.ROOT) : HomeSection
}

/**
 * The signed-in app: a sidebar over the home destinations, the shortcuts and settings, and the
 * section chosen in it. [onDisconnected] returns to the startup screen once no account is left.
 */
@Composable
fun HomeScreen(
    initialSession: XtreamSession?,
    initialMediaServerSession: MediaServerSession?,
    onDisconnected: () -> Unit,
) {
    val context = LocalContext.current
    val features = LocalBelvaLinFeatures.current
    // Both stores are built on the application context and remembered without keys, so every
    // recomposition reads and writes through the same two instances.
    val settingsStore = remember { BelvaLinSettingsStore(context.applicationContext) }
    val profileStore = remember { BelvaLinProfileStore(context.applicationContext) }
    // Home restore is measured from here to the end of the last live channel's restore below.
    remember { BelvaLinPerformanceDiagnostics.beginHomeRestore() }
    // Loaded once; afterwards only the settings callbacks and the profile switcher replace it,
    // each with a whole new state.
    var profileState by remember { mutableStateOf(profileStore.loadState()) }
    // The sessions start from the parameters but belong to this screen afterwards: remember has no
    // keys, so later parameter values are ignored and only AccountsContent replaces them.
    var iptvSession by remember { mutableStateOf(initialSession) }
    var mediaServerSession by remember { mutableStateOf(initialMediaServerSession) }
    // Null unless profiles are enabled and one is active; with profiles turned off an active
    // profile still gives null, so the hosts below run without a profile.
    val profileId = profileState.activeProfile?.id?.takeIf { profileState.enabled }
    // Bumped when the Home settings change, so the destinations and shortcuts are read again.
    var homeLayoutVersion by remember { mutableIntStateOf(0) }
    // Recomputed when the Home settings change, the features change or either session is replaced;
    // for example, clearing the media server session drops MEDIA_SERVER_HUB from the list on the
    // next composition.
    val destinations = remember(homeLayoutVersion, features, iptvSession, mediaServerSession) {
        homeDestinations(settingsStore, features, iptvSession, mediaServerSession)
    }
    val shortcuts = remember(homeLayoutVersion, features, iptvSession, mediaServerSession) {
        homeShortcuts(settingsStore, features, iptvSession, mediaServerSession)
    }
    // startSection runs once with the first destinations list; later changes to destinations do
    // not reset the section.
    var section by remember {
        mutableStateOf(startSection(settingsStore, destinations))
    }
    // Offered at start only when profiles are on and ask-on-startup is set; the check at the
    // overlay also requires profiles to still be enabled.
    var showProfileSwitcher by remember { mutableStateOf(profileState.enabled && profileState.askOnStartup) }
    // The release notice shows once per version, after any profile choice.
    var showReleaseNotice by remember {
        // Any stored value other than the running build's version name, including one saved by an
        // older build, shows the notice until onContinue stores the current name.
        mutableStateOf(settingsStore.loadLastSeenReleaseNotice() != BuildConfig.VERSION_NAME)
    }
    // Requests from one section to open an item in another: the opening section takes the
    // request and clears it.
    var openMovie by remember { mutableStateOf<XtreamMovie?>(null) }
    var openSeries by remember { mutableStateOf<XtreamSeries?>(null) }
    var openMediaServerItem by remember { mutableStateOf<MediaServerMediaItem?>(null) }
    // Carries the stream to play together with the channel list it was picked from.
    var playChannel by remember { mutableStateOf<Pair<XtreamStream, List<XtreamStream>>?>(null) }
    var openLiveCategory by remember { mutableStateOf<FavouriteCategory?>(null) }
    // The home scene's artwork and featured picks outlive a visit to the overview.
    val homeSceneMemory = remember { BelvaLinHomeSceneMemory() }
    // Kept here rather than in the overview, since the overview leaves the composition whenever
    // another section is shown while HomeScreen stays.
    val homeArtworkRotation = remember { BelvaLinHomeArtworkRotation() }
    // Each open lambda sets its request before switching section; both writes land in the same
    // recomposition, so the content for the new section finds the request on its first
    // composition.
    val onOpenMovie: (XtreamMovie) -> Unit = {
        openMovie = it
        section = HomeSection.Destination(BelvaLinHomeDestination.MOVIES)
    }
    val onOpenSeries: (XtreamSeries) -> Unit = {
        openSeries = it
        section = HomeSection.Destination(BelvaLinHomeDestination.SERIES)
    }
    val onOpenMediaServerItem: (MediaServerMediaItem) -> Unit = {
        openMediaServerItem = it
        section = HomeSection.Destination(BelvaLinHomeDestination.MEDIA_SERVER_HUB)
    }
    // Shared by the overview, reminders, favourites, search, multiview, sports and the restore
    // below, all of which end on Live TV.
    val onPlayChannel: (XtreamStream, List<XtreamStream>) -> Unit = { stream, channels ->
        playChannel = stream to channels
        section = HomeSection.Destination(BelvaLinHomeDestination.LIVE_TV)
    }

    // The last concrete destination is kept for the "Last Used" startup choice.
    LaunchedEffect(section) {
        // Overview, shortcuts and settings carry no destination, so they save HOME: opening Search
        // after Movies replaces the last used choice with HOME.
        val destination = (section as? HomeSection.Destination)?.destination
        settingsStore.saveLastUsedStartupDestination(destination?.startupDestination ?: BelvaLinStartupDestination.HOME)
    }
    // The last live channel plays again on start when restoring it is on.
    LaunchedEffect(Unit) {
        // Restores only when Live TV is among the destinations and an IPTV session exists; a
        // non-null pair from restoreLastLiveChannel goes through onPlayChannel, which also
        // switches to Live TV.
        if (BelvaLinHomeDestination.LIVE_TV in destinations) {
            iptvSession?.let { restoreLastLiveChannel(context, it) }?.let { (stream, channels) -> onPlayChannel(stream, channels) }
        }
        // Called whether or not a channel was restored, closing the measurement begun above.
        BelvaLinPerformanceDiagnostics.finishHomeRestore()
    }
    // Signing out of every account leaves nothing to show here.
    LaunchedEffect(iptvSession, mediaServerSession) {
        // Runs on first composition too, so a screen entered with both sessions null calls
        // onDisconnected at once.
        if (iptvSession == null && mediaServerSession == null) onDisconnected()
    }

    // The watchlist of the active profile, for every poster below.
    BelvaLinWatchlistHost(iptvSession, mediaServerSession, profileId) {
    // Reminders and recordings of the IPTV account are held around every section: a due reminder
    // opens its channel, and a recording or its playback opens over whatever is shown.
    BelvaLinProgrammeReminderHost(
        session = iptvSession,
        profileId = profileId,
        onWatch = onPlayChannel,
        navigationKey = section.toString(),
    ) {
    // Opening the library from this host moves to the Recordings shortcut section.
    BelvaLinTvLibraryHost(
        session = iptvSession,
        profileId = profileId,
        onOpenLibrary = { section = HomeSection.Shortcut(BelvaLinHomeShortcut.RECORDINGS) },
        onVideoStarting = {},
    ) {
    // The Box stacks the profile switcher or release notice over the sidebar and section row.
    Box(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxSize().background(appBackgroundBrush)) {
            HomeSidebar(
                section = section,
                destinations = destinations,
                shortcuts = shortcuts,
                profileState = profileState,
                onProfile = { showProfileSwitcher = true },
                onSelect = { section = it },
            )
            Box(
                Modifier.weight(1f).fillMaxHeight().testTag("home-section"),
            ) {
                // Binding section to current lets the branches below smart cast, which the
                // delegated var itself does not allow.
                when (val current = section) {
                    HomeSection.Overview -> BelvaLinHomeOverview(
                        destinations = destinations,
                        shortcuts = shortcuts,
                        iptvSession = iptvSession,
                        memory = homeSceneMemory,
                        rotation = homeArtworkRotation,
                        onSelect = { section = it },
                        onOpenMovie = onOpenMovie,
                        onOpenSeries = onOpenSeries,
                        onPlayChannel = onPlayChannel,
                    )

                    is HomeSection.Destination -> when (current.destination) {
                        // Without an IPTV session this branch composes nothing. The Live TV view
                        // setting is read from the store each time the player host's content
                        // recomposes, so a changed setting applies on the next recomposition.
                        BelvaLinHomeDestination.LIVE_TV -> iptvSession?.let { session ->
                            LiveTvPlayerHost(session, playChannel, onRequestTaken = { playChannel = null }) { playerController, fullScreenStream, onPlayStream ->
                                if (settingsStore.loadLiveTvView() == BelvaLinLiveTvView.TV_GUIDE) {
                                    TvGuideContent(
                                        session = session,
                                        playerController = playerController,
                                        onPlayStream = onPlayStream,
                                    )
                                } else {
                                    // The pending category is handed over and cleared through the
                                    // trailing lambda; the second argument is true exactly when a
                                    // full-screen stream is set.
                                    LiveTvContent(session, fullScreenStream != null, fullScreenStream, playerController, onPlayStream, openLiveCategory) {
                                        openLiveCategory = null
                                    }
                                }
                            }
                        }

                        // openMovie stays set until MoviesContent reports it consumed, so the
                        // request survives until that content takes it.
                        BelvaLinHomeDestination.MOVIES -> MoviesContent(
                            session = iptvSession,
                            initialMovie = openMovie,
                            onInitialMovieConsumed = { openMovie = null },
                        )

                        BelvaLinHomeDestination.SERIES -> SeriesContent(
                            session = iptvSession,
                            initialSeries = openSeries,
                            onInitialSeriesConsumed = { openSeries = null },
                        )

                        // Back from the media server hub returns to the overview; the pending item
                        // is cleared once the hub reports it opened.
                        BelvaLinHomeDestination.MEDIA_SERVER_HUB -> MediaServerHubContent(
                            session = mediaServerSession,
                            onBack = { section = HomeSection.Overview },
                            openItem = openMediaServerItem,
                            onItemOpened = { openMediaServerItem = null },
                        )
                    }

                    is HomeSection.Shortcut -> when (current.shortcut) {
                        // Discovery wraps its content in its own watchlist host with the same
                        // sessions and profile as the outer one.
                        BelvaLinHomeShortcut.DISCOVERY -> BelvaLinWatchlistHost(iptvSession, mediaServerSession, profileId) {
                            Box(Modifier.padding(horizontal = 40.dp, vertical = 32.dp)) {
                                BelvaLinDiscoveryScreen(iptvSession, mediaServerSession, onOpenMovie, onOpenSeries, onOpenMediaServerItem)
                            }
                        }

                        BelvaLinHomeShortcut.RECORDINGS -> BelvaLinRecordingsScreen(onBack = { section = HomeSection.Overview })

                        // onAccounts is passed only when the Accounts shortcut is in the list;
                        // otherwise takeIf yields null for the lambda.
                        BelvaLinHomeShortcut.WATCHLIST -> BelvaLinWatchlistScreen(
                            iptv = iptvSession,
                            server = mediaServerSession,
                            onMovie = onOpenMovie,
                            onSeries = onOpenSeries,
                            onServer = onOpenMediaServerItem,
                            onAccounts = { section = HomeSection.Shortcut(BelvaLinHomeShortcut.ACCOUNTS) }
                                .takeIf { BelvaLinHomeShortcut.ACCOUNTS in shortcuts },
                        )

                        // Opening a live category sets openLiveCategory before switching to Live
                        // TV, where LiveTvContent takes it and clears it.
                        BelvaLinHomeShortcut.FAVOURITES -> Box(Modifier.padding(horizontal = 40.dp, vertical = 32.dp)) {
                            FavouritesHubContent(
                                session = iptvSession,
                                onOpenLiveCategory = {
                                    openLiveCategory = it
                                    section = HomeSection.Destination(BelvaLinHomeDestination.LIVE_TV)
                                },
                                onPlayChannel = onPlayChannel,
                                onOpenMovie = onOpenMovie,
                                onOpenSeries = onOpenSeries,
                            )
                        }

                        // Multiview and sports compose nothing without an IPTV session;
                        // homeShortcuts only lists them when a session exists and live TV is
                        // allowed.
                        BelvaLinHomeShortcut.MULTIVIEW -> iptvSession?.let { MultiViewContent(it, onPlayChannel) }

                        BelvaLinHomeShortcut.SPORTS -> iptvSession?.let { BelvaLinSportsScreen(it, onPlayChannel) }

                        BelvaLinHomeShortcut.SEARCH -> {
                            // rememberSaveable keeps the query and source while Search is shown
                            // and across activity recreation; leaving the Search branch removes
                            // this state, so coming back starts with an empty query and ALL.
                            var searchQuery by rememberSaveable { mutableStateOf("") }
                            var searchSource by rememberSaveable { mutableStateOf(BelvaLinSearchSource.ALL) }
                            SearchContent(
                                iptvSession = iptvSession,
                                mediaServerSession = mediaServerSession,
                                query = searchQuery,
                                onQueryChange = { searchQuery = it },
                                selectedSource = searchSource,
                                onSourceChange = { searchSource = it },
                                onOpenLiveTv = onPlayChannel,
                                onOpenMovie = onOpenMovie,
                                onOpenSeries = onOpenSeries,
                                onOpenMediaServerItem = onOpenMediaServerItem,
                            )
                        }

                        // Replacing a session here re-runs the destination and shortcut lists and
                        // the disconnect check above; clearing both calls onDisconnected.
                        BelvaLinHomeShortcut.ACCOUNTS -> AccountsContent(
                            iptvSession = iptvSession,
                            mediaServerSession = mediaServerSession,
                            onIptvSessionChanged = { iptvSession = it },
                            onMediaServerSessionChanged = { mediaServerSession = it },
                        )

                        // The VPN shortcut opens the VPN settings page; moving from it to ROOT
                        // goes to the overview instead of the settings root, while any other page
                        // becomes a Settings section.
                        BelvaLinHomeShortcut.VPN -> SettingsContent(
                            page = BelvaLinSettingsPage.VPN,
                            iptvSession = iptvSession,
                            profileState = profileState,
                            onProfileStateChange = { profileState = it },
                            onHomeLayoutChange = { homeLayoutVersion++ },
                            onPageChange = {
                                section = if (it == BelvaLinSettingsPage.ROOT) HomeSection.Overview else HomeSection.Settings(it)
                            },
                            onExit = { section = HomeSection.Overview },
                        )
                    }

                    is HomeSection.Settings -> SettingsContent(
                        page = current.page,
                        iptvSession = iptvSession,
                        profileState = profileState,
                        onProfileStateChange = { profileState = it },
                        onHomeLayoutChange = { homeLayoutVersion++ },
                        onPageChange = { section = HomeSection.Settings(it) },
                        onExit = { section = HomeSection.Overview },
                    )
                }
            }
        }
        // The switcher takes precedence, so the release notice appears only once the switcher is
        // closed; turning profiles off also hides a pending switcher.
        if (showProfileSwitcher && profileState.enabled) {
            BelvaLinProfileSwitcherOverlay(
                profileState = profileState,
                onSelectProfile = { id ->
                    profileState = profileStore.setActiveProfile(id)
                    showProfileSwitcher = false
                },
                onManageProfiles = {
                    showProfileSwitcher = false
                    section = HomeSection.Settings(BelvaLinSettingsPage.PROFILES)
                },
                onDismiss = { showProfileSwitcher = false },
            )
        } else if (showReleaseNotice) {
            // Storing the version name here is what keeps the notice from showing again for this
            // build.
            BetaWelcomeDialog(
                onContinue = {
                    settingsStore.saveLastSeenReleaseNotice(BuildConfig.VERSION_NAME)
                    showReleaseNotice = false
                },
            )
        }
    }
    }
    }
    }
}

/**
 * Maps each home destination to its startup choice for saving and for startSection; the when is
 * exhaustive, so a new destination must be added here.
 */
private val BelvaLinHomeDestination.startupDestination: BelvaLinStartupDestination
    get() = when (this) {
        BelvaLinHomeDestination.LIVE_TV -> BelvaLinStartupDestination.LIVE_TV
        BelvaLinHomeDestination.MOVIES -> BelvaLinStartupDestination.MOVIES
        BelvaLinHomeDestination.SERIES -> BelvaLinStartupDestination.SERIES
        BelvaLinHomeDestination.MEDIA_SERVER_HUB -> BelvaLinStartupDestination.MEDIA_SERVER
    }

/** The saved order of home destinations, less those turned off, not allowed, or without an account. */
private fun homeDestinations(
    settingsStore: BelvaLinSettingsStore,
    features: BelvaLinFeatures,
    iptvSession: XtreamSession?,
    mediaServerSession: MediaServerSession?,
): List<BelvaLinHomeDestination> {
    val enabled = settingsStore.loadEnabledHomeDestinations()
    // Keeps the saved order and drops any destination that is turned off, not allowed by the
    // features, or lacks its account. For example, an order of LIVE_TV, MOVIES, MEDIA_SERVER_HUB
    // with only an IPTV session, all enabled and allowed, gives LIVE_TV, MOVIES.
    return settingsStore.loadHomeDestinationOrder().filter { destination ->
        destination in enabled && features.allows(destination) && when (destination.source) {
            BelvaLinHomeSource.IPTV -> iptvSession != null
            BelvaLinHomeSource.MEDIA_SERVER -> mediaServerSession != null
        }
    }
}

/** The saved order of shortcuts that are turned on and whose feature is allowed. */
private fun homeShortcuts(
    settingsStore: BelvaLinSettingsStore,
    features: BelvaLinFeatures,
    iptvSession: XtreamSession?,
    mediaServerSession: MediaServerSession?,
): List<BelvaLinHomeShortcut> {
    val enabled = settingsStore.loadEnabledHomeShortcuts()
    // Recordings, multiview and sports need both an IPTV session and the live TV feature, so that
    // check is computed once before filtering.
    val liveTv = iptvSession != null && features.liveTv
    return settingsStore.loadHomeShortcutOrder().filter { shortcut ->
        shortcut in enabled && when (shortcut) {
            BelvaLinHomeShortcut.RECORDINGS, BelvaLinHomeShortcut.MULTIVIEW, BelvaLinHomeShortcut.SPORTS -> liveTv
            BelvaLinHomeShortcut.SEARCH -> features.search
            BelvaLinHomeShortcut.FAVOURITES -> features.favourites && iptvSession != null
            BelvaLinHomeShortcut.ACCOUNTS -> features.accountManagement
            BelvaLinHomeShortcut.VPN -> features.vpn
            // Discovery and the watchlist need an account of either kind.
            BelvaLinHomeShortcut.DISCOVERY, BelvaLinHomeShortcut.WATCHLIST ->
                iptvSession != null || mediaServerSession != null
        }
    }
}

/** The section the saved startup destination opens, or the overview where that is not available. */
private fun startSection(
    settingsStore: BelvaLinSettingsStore,
    destinations: List<BelvaLinHomeDestination>,
): HomeSection {
    // LAST_USED resolves to the value HomeScreen's effect saves on every section change; other
    // choices are used as stored.
    val saved = settingsStore.loadStartupDestination().let {
        if (it == BelvaLinStartupDestination.LAST_USED) settingsStore.loadLastUsedStartupDestination() else it
    }
    // A saved choice missing from the list leads to the overview. This covers MEDIA_SERVER without
    // a media server session, and HOME, which no destination maps to.
    val destination = destinations.firstOrNull { it.startupDestination == saved }
    return destination?.let(HomeSection::Destination) ?: HomeSection.Overview
}

/**
 * Lists Home, the destinations, the top-right shortcuts, a gap, the bottom-right shortcuts and
 * Settings, marking as active the item whose section equals the current one.
 */
@Composable
private fun HomeSidebar(
    section: HomeSection,
    destinations: List<BelvaLinHomeDestination>,
    shortcuts: List<BelvaLinHomeShortcut>,
    profileState: uk.co.belvalin.data.iptv.BelvaLinProfileState,
    onProfile: () -> Unit,
    onSelect: (HomeSection) -> Unit,
) {
    Column(
        modifier = Modifier
            .width(190.dp)
            .fillMaxHeight()
            .background(sidebarBrush)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 14.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BelvaLinSidebarBrand(Modifier.weight(1f))
            val profile = profileState.activeProfile
            // The profile button appears only when profiles are enabled and one is active.
            if (profileState.enabled && profile != null) {
                Box(Modifier.testTag("home-profile")) {
                    BelvaLinHomeProfileButton(profile = profile, onClick = onProfile)
                }
            }
        }
        Spacer(Modifier.height(14.dp))
        // Labels double as icon titles; Home is active only for the overview section.
        HomeSidebarItem("Home", "Home", section == HomeSection.Overview) { onSelect(HomeSection.Overview) }
        destinations.forEach { destination ->
            HomeSidebarItem(destination.displayName, destination.displayName, section == HomeSection.Destination(destination)) {
                onSelect(HomeSection.Destination(destination))
            }
        }
        // The shortcut list is split by group here just as on the overview, top-right first.
        shortcuts.filter { it.group == BelvaLinHomeShortcutGroup.TOP_RIGHT }.forEach { shortcut ->
            HomeSidebarItem(shortcut.displayName, shortcut.displayName, section == HomeSection.Shortcut(shortcut)) {
                onSelect(HomeSection.Shortcut(shortcut))
            }
        }
        Spacer(Modifier.height(14.dp))
        shortcuts.filter { it.group == BelvaLinHomeShortcutGroup.BOTTOM_RIGHT }.forEach { shortcut ->
            HomeSidebarItem(shortcut.displayName, shortcut.displayName, section == HomeSection.Shortcut(shortcut)) {
                onSelect(HomeSection.Shortcut(shortcut))
            }
        }
        // A deployment may keep settings out of reach.
        if (LocalBelvaLinRestrictions.current.settingsVisible) {
            // Active for every settings page, since the check is on the type rather than on one
            // page.
            HomeSidebarItem("Settings", "Settings", section is HomeSection.Settings) {
                onSelect(HomeSection.Settings())
            }
        }
    }
}

/**
 * One sidebar row: focus is tracked locally and beats active for the background, while the label
 * is bright for either and bold only when active.
 */
@Composable
private fun HomeSidebarItem(label: String, icon: String, active: Boolean, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(36.dp)
            .belvaLinRememberFocus("sidebar:$label")
            .onFocusChanged { focused = it.isFocused }
            .background(
                when {
                    // Focus is tested first, so a focused row looks the same whether or not it is
                    // active; an active unfocused row gets the card colour at 55% alpha.
                    focused -> selectedBackground
                    active -> cardBackground.copy(alpha = 0.55f)
                    else -> androidx.compose.ui.graphics.Color.Transparent
                },
                BelvaLinShapes.card,
            )
            .semantics { selected = active }
            .clickable(role = Role.Tab, onClick = onClick)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BelvaLinNavigationIcon(title = icon, active = active || focused)
        Spacer(Modifier.width(10.dp))
        Text(
            text = label,
            color = if (active || focused) primaryText else secondaryTextBright,
            fontSize = 12.sp,
            fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * The overview: the spotlight over the home destinations' cards, and the shortcuts in their groups,
 * top right and bottom right. [onDestinationFocused] tells the scene behind it which destination's
 * card has focus; [spotlight] is drawn above the cards.
 */
@Composable
internal fun HomeOverview(
    destinations: List<BelvaLinHomeDestination>,
    shortcuts: List<BelvaLinHomeShortcut>,
    onSelect: (HomeSection) -> Unit,
    onDestinationFocused: (BelvaLinHomeDestination) -> Unit = {},
    spotlight: @Composable () -> Unit = {},
) {
    // The weighted spacer pushes the spotlight, the cards and the bottom-right shortcuts to the
    // bottom, leaving the top-right shortcuts at the top.
    Column(Modifier.fillMaxSize().padding(horizontal = 40.dp, vertical = 28.dp)) {
        HomeShortcutRow(shortcuts.filter { it.group == BelvaLinHomeShortcutGroup.TOP_RIGHT }, onSelect)
        Spacer(Modifier.weight(1f))
        spotlight()
        Spacer(Modifier.height(18.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // Cards follow the order of destinations, and each reports its own destination when
            // focused.
            destinations.forEach { destination ->
                HomeDestinationCard(
                    destination = destination,
                    onFocused = { onDestinationFocused(destination) },
                    onClick = { onSelect(HomeSection.Destination(destination)) },
                )
            }
        }
        Spacer(Modifier.height(16.dp))
        HomeShortcutRow(shortcuts.filter { it.group == BelvaLinHomeShortcutGroup.BOTTOM_RIGHT }, onSelect)
    }
}

/**
 * Each destination has one card graphic; the when is exhaustive.
 */
private val BelvaLinHomeDestination.cardGraphic: HomeCardGraphic
    get() = when (this) {
        BelvaLinHomeDestination.LIVE_TV -> HomeCardGraphic.LIVE_TV
        BelvaLinHomeDestination.MOVIES -> HomeCardGraphic.MOVIES
        BelvaLinHomeDestination.SERIES -> HomeCardGraphic.SERIES
        BelvaLinHomeDestination.MEDIA_SERVER_HUB -> HomeCardGraphic.SERVER
    }

/** A destination's card: its graphic and name; focus tells the scene, a click opens it. */
@Composable
private fun HomeDestinationCard(
    destination: BelvaLinHomeDestination,
    onFocused: () -> Unit,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val graphic = destination.cardGraphic
    Column(
        modifier = Modifier
            .width(168.dp)
            .height(108.dp)
            .belvaLinRememberFocus("home-card:${destination.name}")
            .onFocusChanged {
                // focused tracks every change, but onFocused runs only on gaining focus, so losing
                // focus reports nothing.
                focused = it.isFocused
                if (it.isFocused) onFocused()
            }
            .belvaLinInteractiveSurface(focused = focused, shape = BelvaLinShapes.card)
            .testTag("home-card")
            .clickable(role = Role.Button, onClick = onClick)
            .padding(14.dp),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        // remember(graphic) keeps one factory object per graphic across recompositions, and update
        // is a shared EquipHomeIconUpdate.
        AndroidView(
            factory = remember(graphic) { EquipHomeIconFactory(graphic) },
            modifier = Modifier.size(34.dp),
            update = EquipHomeIconUpdate,
        )
        Text(
            text = destination.displayName,
            color = if (focused) focusText else primaryText,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** One group of shortcuts, aligned to the end of the overview. */
@Composable
private fun HomeShortcutRow(shortcuts: List<BelvaLinHomeShortcut>, onSelect: (HomeSection) -> Unit) {
    // spacedBy with Alignment.End packs the buttons against the end with 8dp between them; an
    // empty group gives an empty full-width row.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
    ) {
        shortcuts.forEach { shortcut ->
            HomeShortcutButton(shortcut) { onSelect(HomeSection.Shortcut(shortcut)) }
        }
    }
}

@Composable
private fun HomeShortcutButton(shortcut: BelvaLinHomeShortcut, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .height(32.dp)
            .belvaLinRememberFocus("home-shortcut:${shortcut.name}")
            .onFocusChanged { focused = it.isFocused }
            .belvaLinInteractiveSurface(focused = focused)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is drawn active only while the button has focus, and its title doubles as the
        // shortcut name.
        BelvaLinNavigationIcon(title = shortcut.displayName, active = focused, size = 15.dp)
        Spacer(Modifier.width(6.dp))
        Text(
            text = shortcut.displayName,
            color = if (focused) focusText else primaryText,
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
    }
}
