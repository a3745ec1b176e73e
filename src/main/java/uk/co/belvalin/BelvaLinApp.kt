/*
 * Builds the app's root Compose UI. It applies the stored theme and display-density preferences
 * and resolves the deployment's branding, features and restrictions. It then tries to restore a
 * saved IPTV or Media Server login before any real screen appears. A single LaunchedEffect runs
 * that sequence once and writes its results into remembered state. Until it finishes,
 * accountsChecked stays false and the loading screen shows; after that, openHome picks HomeScreen
 * or StartupScreen, whose callbacks flip that flag and the session fields to move between them.
 */
package uk.co.belvalin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.launch
import uk.co.belvalin.data.iptv.BelvaLinDisplayDensityPreference
import uk.co.belvalin.data.iptv.BelvaLinSettingsStore
import uk.co.belvalin.data.iptv.MediaServerClient
import uk.co.belvalin.data.iptv.MediaServerCredentialStore
import uk.co.belvalin.data.iptv.MediaServerSession
import uk.co.belvalin.data.iptv.StoredXtreamCredentials
import uk.co.belvalin.data.iptv.XtreamClient
import uk.co.belvalin.data.iptv.XtreamCredentialStore
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.vpn.BelvaLinVpnConnectionState
import uk.co.belvalin.data.vpn.BelvaLinVpnController
import uk.co.belvalin.data.vpn.BelvaLinVpnTunnelState
import uk.co.belvalin.deployment.BelvaLinBranding
import uk.co.belvalin.deployment.BelvaLinDeployment
import uk.co.belvalin.deployment.BelvaLinFeatures
import uk.co.belvalin.deployment.BelvaLinRestrictions
import uk.co.belvalin.diagnostics.BelvaLinPerformanceDiagnostics
import uk.co.belvalin.ui.home.HomeScreen
import uk.co.belvalin.ui.home.LocalBelvaLinBranding
import uk.co.belvalin.ui.home.LocalBelvaLinFeatures
import uk.co.belvalin.ui.home.LocalBelvaLinRestrictions
import uk.co.belvalin.ui.home.BelvaLinDisplayDensityController
import uk.co.belvalin.ui.home.BelvaLinPresentationTheme
import uk.co.belvalin.ui.home.BelvaLinThemeController
import uk.co.belvalin.ui.home.StartupLoadingScreen
import uk.co.belvalin.ui.home.StartupScreen

@Composable
fun BelvaLinApp() {
  val context = LocalContext.current
  val coroutineScope = rememberCoroutineScope()
  val settingsStore = remember { BelvaLinSettingsStore(context.applicationContext) }
  // Keyed on settingsStore, so these setters run once per store instance rather than on every
  // recomposition. This puts the saved preferences into the controllers before currentPreference
  // is read just below.
  remember(settingsStore) {
    BelvaLinThemeController.setTheme(settingsStore.loadThemePreference())
    BelvaLinDisplayDensityController.setPreference(settingsStore.loadDisplayDensityPreference())
  }
  val currentDensity = LocalDensity.current
  val preferredDensityName = BelvaLinDisplayDensityController.currentPreference
  // Recomputed only when the system density, font scale or preference changes. Example for
  // COMPACT: density 2.0 becomes 1.68 and fontScale 1.0 becomes about 1.119. Dp layout therefore
  // shrinks to 84%, while sp text scales by 1.68 × 1.119 ≈ 1.88, which is 94% of the original.
  val adjustedDensity = remember(currentDensity.density, currentDensity.fontScale, preferredDensityName) {
    when (preferredDensityName) {
      BelvaLinDisplayDensityPreference.STANDARD -> currentDensity
      // Compact shrinks the layout while the font scale keeps text only slightly smaller.
      BelvaLinDisplayDensityPreference.COMPACT -> Density(
        density = currentDensity.density * 0.84f,
        fontScale = currentDensity.fontScale * 1.1190476f,
      )
    }
  }
  val credentialStore = remember { XtreamCredentialStore(context.applicationContext) }
  val mediaServerCredentialStore = remember { MediaServerCredentialStore(context.applicationContext) }
  // accountsChecked holds the loading screen until startup finishes, and openHome then chooses
  // between home and startup screens.
  var accountsChecked by remember { mutableStateOf(false) }
  var openHome by remember { mutableStateOf(false) }
  var startupMessage by remember { mutableStateOf<String?>(null) }
  var initialSession by remember { mutableStateOf<XtreamSession?>(null) }
  var initialMediaServerSession by remember { mutableStateOf<MediaServerSession?>(null) }
  // These start at their default policies and are replaced once the LaunchedEffect resolves the
  // deployment values.
  var branding by remember { mutableStateOf(BelvaLinBranding()) }
  var features by remember { mutableStateOf(BelvaLinFeatures()) }
  var restrictions by remember { mutableStateOf(BelvaLinRestrictions()) }

  // Resolve the deployment policy, then try to restore a saved session.
  LaunchedEffect(Unit) {
    BelvaLinPerformanceDiagnostics.beginStartupGate()
    val appContext = context.applicationContext
    branding = BelvaLinDeployment.resolveBranding(appContext, forceRefresh = true).branding
    // Features must be assigned here, before the VPN and account checks below read them.
    features = BelvaLinDeployment.resolveFeatures(appContext, forceRefresh = false).features
    restrictions = BelvaLinDeployment.resolveRestrictions(appContext, forceRefresh = false).restrictions
    // When the deployment disables VPN but a tunnel is not disconnected, it is torn down.
    // runCatching stops a failed disconnect from aborting the rest of startup.
    if (!features.vpn && BelvaLinVpnConnectionState.state.value.state != BelvaLinVpnTunnelState.DISCONNECTED) {
      runCatching { BelvaLinVpnController.disconnect(context.applicationContext) }
    }
    var loggedIn = false
    if (features.iptvSourceEnabled) {
      // Try the primary account first, then the remaining saved accounts.
      val storedAccounts = credentialStore.loadAllCredentials()
      val primaryAccount = credentialStore.loadCredentials()
      // Example: stored accounts A, B, C with primary B give the order B, A, C, so the primary is
      // never tried twice.
      val preferredOrder = buildList<StoredXtreamCredentials> {
        if (primaryAccount != null) add(primaryAccount)
        storedAccounts.filterNotTo(this) { saved -> saved.id == primaryAccount?.id }
      }
      var failureMessage: String? = null
      for (saved in preferredOrder) {
        val resolvedServer = BelvaLinDeployment.resolveXtreamServer(
          appContext,
          saved.serverUrl,
          saved.managedProviderId,
        )
        // The deployment's resolved server address takes precedence over the one saved with the
        // account.
        val connectAddress = resolvedServer.serverUrl ?: saved.serverUrl
        val outcome = XtreamClient.authenticate(connectAddress, saved.username, saved.password)
        if (outcome.isSuccess) {
          val account = outcome.getOrThrow()
          initialSession = XtreamSession(connectAddress, saved.username, saved.password, account = account)
          // Saves back under the same accountId with markUsed, storing the address actually used
          // and preferring resolved managed-provider values.
          credentialStore.saveCredentials(
            connectAddress,
            saved.username,
            saved.password,
            saved.displayName,
            resolvedServer.managedProviderId ?: saved.managedProviderId,
            resolvedServer.managedProviderName ?: saved.managedProviderName,
            accountId = saved.id,
            markUsed = true,
          )
          loggedIn = true
          break
        }
        // Overwritten on each failed attempt, so the message shown comes from the last account
        // tried. A resolver error wins over the authentication exception.
        failureMessage = resolvedServer.errorMessage ?: outcome.exceptionOrNull()?.message
      }
      // With no saved accounts, no message is set, so StartupScreen opens without an error.
      if (!loggedIn && preferredOrder.isNotEmpty()) {
        startupMessage = failureMessage ?: "Your saved IPTV accounts could not be connected."
      }
    }
    // The Media Server session is restored only when no IPTV account logged in.
    if (!loggedIn && features.mediaServer) {
      val stored = mediaServerCredentialStore.loadSession()
      if (stored != null) {
        // Prefer the address from the deployment over the saved one when it differs.
        val resolvedMediaServer = BelvaLinDeployment.resolveMediaServer(
          appContext,
          stored.provider,
          stored.serverUrl,
        )
        // Example: saved address A and resolved address B give a copy using B. A blank or
        // identical resolved address keeps the stored session unchanged.
        val storedSession = resolvedMediaServer.serverUrl
          ?.takeIf { resolvedAddress -> resolvedAddress.isNotBlank() && resolvedAddress != stored.serverUrl }
          ?.let { resolvedAddress -> stored.copy(serverUrl = resolvedAddress) }
          ?: stored
        loggedIn = MediaServerClient.validateSession(storedSession)
        if (loggedIn) {
          initialMediaServerSession = storedSession
          // The session is written back only when the address changed, so the next start uses the
          // resolved address directly.
          if (storedSession.serverUrl != stored.serverUrl) {
            mediaServerCredentialStore.saveSession(storedSession)
          }
        } else if (startupMessage == null) {
          startupMessage = "Your saved Media Server account could not be connected."
        }
      }
    }
    // openHome is set before accountsChecked flips, so the screen chosen after loading is already
    // final.
    openHome = loggedIn
    BelvaLinPerformanceDiagnostics.finishStartupGate()
    accountsChecked = true
  }

  CompositionLocalProvider(
    LocalBelvaLinBranding provides branding,
    LocalBelvaLinFeatures provides features,
    LocalBelvaLinRestrictions provides restrictions,
    LocalDensity provides adjustedDensity,
  ) {
    BelvaLinPresentationTheme {
    if (!accountsChecked) {
      StartupLoadingScreen()
    } else if (openHome) {
      // Disconnecting clears both sessions and the message and returns to StartupScreen.
      // accountsChecked stays true, so the restore sequence does not run again.
      HomeScreen(
        initialSession = initialSession,
        initialMediaServerSession = initialMediaServerSession,
        onDisconnected = {
          startupMessage = null
          initialSession = null
          initialMediaServerSession = null
          openHome = false
        },
      )
    } else {
      StartupScreen(
        errorMessage = startupMessage,
        onAuthenticated = { session ->
          coroutineScope.launch {
            // Only the URL, username and password are stored here. State changes follow the
            // suspending save, so the home screen opens only after it completes.
            credentialStore.saveCredentials(session.serverUrl, session.username, session.password)
            startupMessage = null
            initialSession = session
            openHome = true
          }
        },
        onMediaServerAuthenticated = { session ->
          coroutineScope.launch {
            // As with IPTV, the session is persisted before state switches to the home screen.
            mediaServerCredentialStore.saveSession(session)
            startupMessage = null
            initialMediaServerSession = session
            openHome = true
          }
        },
      )
    }
    }
  }
}
