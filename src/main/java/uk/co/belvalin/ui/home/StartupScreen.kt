/*
 * Runs the first sign-in. StartupScreen picks a starting mode from the deployment's feature flags
 * and swaps between a chooser, an IPTV form and a media server form, holding the mode in
 * remembered state. Each form reports success through the caller's callbacks with an XtreamSession
 * or a MediaServerSession. The IPTV form also reports failures upward, where they replace the
 * shown message, while the media server form keeps its own error state. Either form can also take
 * credentials from a phone through the inline pairing panel, and each shows Back to the chooser
 * only when the other source is enabled.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.launch
import uk.co.belvalin.data.iptv.MediaServerCredentialStore
import uk.co.belvalin.data.iptv.MediaServerProviderType
import uk.co.belvalin.data.iptv.MediaServerSession
import uk.co.belvalin.data.iptv.PlexClientIdentifierStore
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.pairing.BelvaLinPairingTarget
import uk.co.belvalin.deployment.BelvaLinDeployment
import uk.co.belvalin.deployment.BelvaLinIptvProvider

/**
 * Sign-in before any account is saved: choose IPTV or a media server where both are allowed, then
 * sign in. [errorMessage] is why a saved account could not be restored, shown until the next try.
 */
@Composable
fun StartupScreen(
    errorMessage: String?,
    onAuthenticated: (XtreamSession) -> Unit,
    onMediaServerAuthenticated: (MediaServerSession) -> Unit,
) {
    val features = LocalBelvaLinFeatures.current
    // With only one source allowed there is nothing to choose.
    val mode = remember(features) {
        mutableStateOf(
            when {
                // For example, both flags true gives CHOOSE, and only mediaServer gives
                // MEDIA_SERVER. Neither flag, or only iptvSourceEnabled, falls through to IPTV.
                features.iptvSourceEnabled && features.mediaServer -> StartupMode.CHOOSE
                features.mediaServer -> StartupMode.MEDIA_SERVER
                else -> StartupMode.IPTV
            },
        )
    }
    // Keyed on errorMessage, so a new value from the caller replaces whatever the IPTV form last
    // reported through onError.
    val message = remember(errorMessage) { mutableStateOf(errorMessage) }
    Box(
        Modifier.fillMaxSize().background(appBackgroundBrush).testTag("startup"),
        contentAlignment = Alignment.Center,
    ) {
        BelvaLinAtmosphere(Modifier.fillMaxSize())
        // The fixed width keeps the form narrow on a wide screen. The vertical scroll keeps the
        // lower fields reachable when the column is taller than the display.
        Column(
            Modifier.width(460.dp).verticalScroll(rememberScrollState()).padding(vertical = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            BelvaLinLoginBrand()
            Spacer(Modifier.height(24.dp))
            // Reading mode.value here makes the column recompose whenever a chooser button or Back
            // changes it.
            when (mode.value) {
                StartupMode.CHOOSE -> StartupModeChoice(onChoose = { mode.value = it })
                // Back is offered only when mediaServer is also enabled, because only then does
                // the chooser exist to return to.
                StartupMode.IPTV -> StartupIptvSignIn(
                    canGoBack = features.mediaServer,
                    onBack = { mode.value = StartupMode.CHOOSE },
                    onAuthenticated = onAuthenticated,
                    onError = { message.value = it },
                )
                StartupMode.MEDIA_SERVER -> StartupMediaServerSignIn(
                    canGoBack = features.iptvSourceEnabled,
                    onBack = { mode.value = StartupMode.CHOOSE },
                    onAuthenticated = onMediaServerAuthenticated,
                )
            }
            // Shown under whichever view is active, the chooser included.
            message.value?.let { text ->
                Spacer(Modifier.height(16.dp))
                Text(text = text, color = danger, fontSize = 11.sp, modifier = Modifier.testTag("startup-error"))
            }
        }
    }
}

/**
 * Reports the picked mode and nothing else, because the caller owns the mode state.
 */
@Composable
private fun StartupModeChoice(onChoose: (StartupMode) -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        BelvaLinPageIntro(title = "Welcome", subtitle = "Choose what to connect.")
        Spacer(Modifier.height(18.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            BelvaLinActionButton(text = "IPTV", onClick = { onChoose(StartupMode.IPTV) }, primary = true, height = 48.dp)
            BelvaLinActionButton(text = "Media Server", onClick = { onChoose(StartupMode.MEDIA_SERVER) }, primary = true, height = 48.dp)
        }
    }
}

/**
 * Holds the form fields, the busy flag and the provider list as remembered state. It passes the
 * state holders themselves, not their values, to iptvLoginConnect, so the call sees whatever they
 * hold when it runs.
 */
@Composable
private fun StartupIptvSignIn(
    canGoBack: Boolean,
    onBack: () -> Unit,
    onAuthenticated: (XtreamSession) -> Unit,
    onError: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val serverUrl = remember { mutableStateOf("") }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val connecting = remember { mutableStateOf(false) }
    val providers = remember { mutableStateOf(emptyList<BelvaLinIptvProvider>()) }
    val selectedProviderId = remember { mutableStateOf<String?>(null) }
    // Managed providers, where the deployment lists any, fill in the server address.
    LaunchedEffect(Unit) {
        // Runs once when the form enters composition. Until it finishes, providers stays empty and
        // the picker stays hidden.
        providers.value = BelvaLinDeployment.resolveXtreamProviders(context.applicationContext).providers
    }
    // Recomputed on every recomposition and passed to the login, so the login knows whether a
    // provider pick applies.
    val showProviderPicker = providers.value.isNotEmpty()
    // Guarded by connecting so the Done key and the Connect button cannot start two logins. The
    // flag is set before launching, so a second press made before the coroutine runs is still
    // ignored.
    val connect = {
        if (!connecting.value) {
            connecting.value = true
            // The scope belongs to this composable, so leaving the form cancels a pending login.
            scope.launch {
                iptvLoginConnect(
                    serverUrl, username, password, showProviderPicker, selectedProviderId, providers, connecting,
                    onConnected = onAuthenticated,
                    onError = onError,
                )
            }
        }
    }
    Column {
        if (canGoBack) {
            BelvaLinBackButton(text = "Back", onClick = onBack)
            Spacer(Modifier.height(10.dp))
        }
        BelvaLinPageIntro(title = "IPTV account", subtitle = "Sign in with the details from your provider.")
        Spacer(Modifier.height(16.dp))
        if (showProviderPicker) {
            // Picking a provider copies its serverUrl into the Server URL field. The field stays
            // editable afterwards.
            providers.value.forEach { provider ->
                BelvaLinRadioRow(
                    label = provider.name,
                    selected = selectedProviderId.value == provider.id,
                    onClick = {
                        selectedProviderId.value = provider.id
                        serverUrl.value = provider.serverUrl
                    },
                )
            }
            Spacer(Modifier.height(10.dp))
        }
        // Each field is disabled while connecting, so input cannot change during a login.
        TvLoginTextField(value = serverUrl.value, onValueChange = { serverUrl.value = it }, label = "Server URL", enabled = !connecting.value)
        Spacer(Modifier.height(10.dp))
        TvLoginTextField(value = username.value, onValueChange = { username.value = it }, label = "Username", enabled = !connecting.value)
        Spacer(Modifier.height(10.dp))
        // Its onDone is the same connect lambda as the button, so finishing the password starts
        // the same guarded login.
        TvLoginTextField(
            value = password.value,
            onValueChange = { password.value = it },
            label = "Password",
            password = true,
            finalField = true,
            enabled = !connecting.value,
            onDone = connect,
        )
        Spacer(Modifier.height(16.dp))
        BelvaLinActionButton(text = "Connect", onClick = connect, primary = true, loading = connecting.value, testTag = "iptv-connect")
        Spacer(Modifier.height(16.dp))
        // Or the account is typed on a phone that scans the QR code.
        BelvaLinInlinePairingPanel(
            target = BelvaLinPairingTarget.IPTV,
            onCredentialsReceived = { payload -> iptvLoginFromPairing(payload, onAuthenticated) },
            onCompleted = {},
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * The media server sign-in: the accounts screen's Jellyfin, Emby and Plex form, and for Jellyfin
 * and Emby the pairing from a phone beside it.
 */
@Composable
private fun StartupMediaServerSignIn(
    canGoBack: Boolean,
    onBack: () -> Unit,
    onAuthenticated: (MediaServerSession) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val store = remember { MediaServerCredentialStore(context.applicationContext) }
    // Read once per entry into composition. The same value goes to both the form and the pairing
    // login.
    val clientId = remember { PlexClientIdentifierStore(context.applicationContext).getOrCreate() }
    // Jellyfin is preselected. This and the state below are owned here and passed into
    // MediaServerLoginContent, so the form's values survive its recompositions.
    val provider = remember { mutableStateOf(MediaServerProviderType.JELLYFIN) }
    val connecting = remember { mutableStateOf(false) }
    val serverAddress = remember { mutableStateOf("") }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val plexCode = remember { mutableStateOf<String?>(null) }
    val plexUrl = remember { mutableStateOf<String?>(null) }
    val hideServerAddress = remember { mutableStateOf(false) }
    Column {
        if (canGoBack) {
            BelvaLinBackButton(text = "Back", onClick = onBack)
            Spacer(Modifier.height(10.dp))
        }
        BelvaLinPageIntro(title = "Media server", subtitle = "Sign in to Jellyfin, Emby or Plex.")
        Spacer(Modifier.height(16.dp))
        // FocusContentLayout is an extension on the BoxWithConstraints scope, so it is called with
        // that scope as its receiver.
        BoxWithConstraints {
            Column {
                this@BoxWithConstraints.FocusContentLayout(
                    accountPanel = {
                        Column {
                            // The arguments are positional, so their order must match
                            // MediaServerLoginContent's parameter list exactly.
                            MediaServerLoginContent(
                                null, clientId, scope, store, onAuthenticated, provider, connecting, serverAddress,
                                username, password, error, plexCode, plexUrl, hideServerAddress,
                            )
                        }
                    },
                    linkPanel = {
                        if (provider.value != MediaServerProviderType.PLEX) {
                            // Phone pairing appears only for Jellyfin and Emby. With Plex
                            // selected, the link panel is left empty.
                            BelvaLinInlinePairingPanel(
                                target = BelvaLinPairingTarget.MEDIA_SERVER,
                                onCredentialsReceived = { payload -> mediaServerLoginFromPairing(payload, clientId, onAuthenticated) },
                                onCompleted = {},
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    },
                )
            }
        }
    }
}
