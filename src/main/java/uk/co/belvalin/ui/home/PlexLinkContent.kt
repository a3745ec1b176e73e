/*
 * Runs the Plex account linking and server choice flow and draws whichever of its views fits the
 * current state: link code, server picker, current server, or the prompt to start linking. A link
 * code is requested, shown beside a QR code, and polled until Plex reports a token. That token is
 * used to discover servers: none gives an error, one connects at once, and several open the
 * picker. State lives in remembered holders, some passed to the helper steps so they can update
 * it. The parent learns of busy work through onBusyChanged and of a finished connection through
 * onConnected.
 */
package uk.co.belvalin.ui.home

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import uk.co.belvalin.data.iptv.MediaServerProviderType
import uk.co.belvalin.data.iptv.MediaServerSession
import uk.co.belvalin.data.iptv.PlexAuthClient
import uk.co.belvalin.data.iptv.PlexClientIdentifierStore
import uk.co.belvalin.data.iptv.PlexLinkPin
import uk.co.belvalin.data.iptv.PlexServerOption

/**
 * Entry point of the flow. onConnected receives each new session, whether it came from linking or
 * from picking a server. onBusyChanged is told whenever a link or server request starts or ends.
 */
@Composable
fun PlexLinkContent(
    deviceId: String,
    existingSession: MediaServerSession? = null,
    autoGenerateLinkCode: Boolean = false,
    onConnected: (MediaServerSession) -> Unit,
    onBusyChanged: (Boolean) -> Unit = {}
) {
    val scope       = rememberCoroutineScope()
    val context     = LocalContext.current
    // Keyed on deviceId, so the store is only asked again when the device id changes;
    // recompositions reuse the same client identifier for every Plex call.
    val clientIdentifier = remember(deviceId) {
        PlexClientIdentifierStore(context.applicationContext).getOrCreate(deviceId)
    }

    // A session from another provider counts as no Plex session, so this screen then behaves as if
    // nothing is linked.
    val plexSession = existingSession?.takeIf { it.provider == MediaServerProviderType.PLEX }

    // The holders are kept beside the variables so the Plex steps (createLinkPinForPlex,
    // discoverPlexServers, connectToServer) can set them.
    val pinState          = remember { mutableStateOf<PlexLinkPin?>(null) }
    val linkingState      = remember { mutableStateOf(false) }
    val serverBusyState   = remember { mutableStateOf(false) }
    val errorState        = remember { mutableStateOf<String?>(null) }
    val statusState       = remember { mutableStateOf<String?>(null) }
    val selectingServerIdState = remember { mutableStateOf<String?>(null) }
    var pin          by pinState
    var linking      by linkingState
    var serverBusy   by serverBusyState
    var error        by errorState
    var status       by statusState
    var selectingServerId by selectingServerIdState
    // Keyed on the session's token, so a new session from the parent resets the held token.
    // Linking or discovery can replace it locally before the parent reacts.
    var accountToken by remember(plexSession?.accountToken) { mutableStateOf(plexSession?.accountToken) }
    val serverOptionsState = remember { mutableStateOf<List<PlexServerOption>>(emptyList()) }
    val showServerSelectionState = remember { mutableStateOf(false) }
    var serverOptions by serverOptionsState
    var showServerSelection by showServerSelectionState
    // True while the user has asked to link again despite an existing session; it makes the link
    // views win over the connected view. Keyed on serverId, so a session for a different server
    // resets it to false.
    var manuallyRelinking by remember(plexSession?.serverId) { mutableStateOf(false) }

    // Reports the combined flag whenever either changes. For example, linking going true while
    // serverBusy stays false reports true once.
    LaunchedEffect(linking, serverBusy) {
        onBusyChanged(linking || serverBusy)
    }
    // Leaving composition cancels this screen's coroutines, so the parent is told the work is no
    // longer busy rather than left with a stale true.
    DisposableEffect(Unit) {
        onDispose { onBusyChanged(false) }
    }

    // Re-runs when auto mode, the session's server or manuallyRelinking changes. For example,
    // choosing Relink flips manuallyRelinking to true, and with auto mode on this requests a fresh
    // code. The guard reads the current state, so a code already shown or a request in flight is
    // never duplicated.
    LaunchedEffect(autoGenerateLinkCode, plexSession?.serverId, manuallyRelinking) {
        if (
            !autoGenerateLinkCode ||
            plexSession != null && !manuallyRelinking ||
            pin != null ||
            linking ||
            serverBusy ||
            showServerSelection
        ) return@LaunchedEffect
        // Set before the request so that any re-run of this effect, and the Generate button, see
        // linking and back off.
        linking = true
        error = null
        status = "Requesting Plex link code…"
        // Runs inside the effect's coroutine, so it is cancelled if a key changes before the
        // request ends; the manual path uses scope.launch instead.
        createLinkPinForPlex(clientIdentifier, pinState, statusState, linkingState, errorState)
    }

    // Poll the link code every two seconds until it is claimed or runs out of checks.
    LaunchedEffect(pin?.id, linking) {
        // Restarts on a new pin id or a linking change. Any step below that sets linking false
        // also ends polling, because the restarted effect stops at the next check.
        val currentPin = pin ?: return@LaunchedEffect
        if (!linking) return@LaunchedEffect

        // About one check per two seconds of the code's lifetime, clamped to 30 to 900 checks. For
        // example, 600 seconds gives 300 checks, 30 seconds gives 15 and is raised to 30, and 3600
        // seconds gives 1800 and is cut to 900.
        val maxChecks = (currentPin.expiresInSeconds / 2).coerceIn(30, 900)
        repeat(maxChecks) {
            // A success with a null or blank token means the code is not yet claimed; the loop
            // then waits and checks again.
            PlexAuthClient.checkLinkPin(currentPin, clientIdentifier)
                .onSuccess { token ->
                    if (!token.isNullOrBlank()) {
                        status = "Plex account linked. Finding your servers…"
                        PlexAuthClient.discoverServers(token, clientIdentifier)
                            .onSuccess { servers ->
                                when {
                                    // An account with no servers ends linking with an error. The
                                    // pin stays set, so the code panel remains with its Generate
                                    // New Code button.
                                    servers.isEmpty() -> {
                                        error = "No Plex Media Server was found on this Plex account. Make sure the server is claimed and online."
                                        status = null
                                        linking = false
                                    }
                                    // A single server skips the picker. The token is kept so a
                                    // later Choose Plex Server can discover servers without
                                    // linking again.
                                    servers.size == 1 -> {
                                        accountToken = token
                                        val server = servers.first()
                                        status = "Connecting to ${server.name}…"
                                        PlexAuthClient.createSessionForServer(
                                            accountToken = token,
                                            clientIdentifier = clientIdentifier,
                                            server = server
                                        ).onSuccess { session ->
                                            status = null
                                            linking = false
                                            pin = null
                                            manuallyRelinking = false
                                            onConnected(session)
                                        }.onFailure { cause ->
                                            status = null
                                            linking = false
                                            error = cause.message ?: "BelvaLin could not connect to the Plex Media Server."
                                        }
                                    }
                                    else -> {
                                        // Several servers: the token is stored for the picker's
                                        // onSelect, and the pin is cleared so the view key moves
                                        // from code to servers.
                                        accountToken = token
                                        serverOptions = servers
                                        showServerSelection = true
                                        pin = null
                                        status = null
                                        linking = false
                                        error = null
                                    }
                                }
                            }
                            .onFailure { cause ->
                                status = null
                                linking = false
                                error = cause.message
                                    ?: "BelvaLin linked to Plex but could not discover your Plex Media Servers."
                            }
                        // Any claimed token ends polling here, whether discovery or connection
                        // succeeded or failed.
                        return@LaunchedEffect
                    }
                }
                .onFailure { cause ->
                    linking = false
                    error = cause.message ?: "BelvaLin could not check the Plex link code."
                    // A failed check is not retried; it stops polling and shows the error under
                    // the current panel.
                    return@LaunchedEffect
                }

            // Paces the loop. Cancelling the effect during this wait also stops polling.
            delay(2_000)
        }

        // Reached only when every check returned no token, so the code is treated as expired.
        linking = false
        status = null
        error = "The Plex link code expired. Generate a new code and try again."
    }

    // One key per view, such as "plex:code" while a pin is shown. The picker wins over the code,
    // and the code wins over the connected view.
    val viewKey = "plex:" + when {
        showServerSelection -> "servers"
        pin != null         -> "code"
        plexSession != null && !manuallyRelinking -> "connected"
        else -> "link"
    }

    // The key changes with the view, so the focus region is given a new identity each time the
    // visible view switches.
    BelvaLinFocusRegion(viewKey) {
        BelvaLinFitContent(modifier = Modifier.fillMaxWidth()) {
            if (showServerSelection) {
                // Shown after discovery found several servers, or after Choose Plex Server.
                // currentServerId lets the saved server be marked.
                PlexServerPicker(
                    servers = serverOptions,
                    currentServerId = plexSession?.serverId,
                    selectingServerId = selectingServerId,
                    busy = serverBusy,
                    onSelect = { server ->
                        val token = accountToken ?: return@PlexServerPicker
                        if (serverBusy) return@PlexServerPicker
                        serverBusy = true
                        selectingServerId = server.machineIdentifier
                        error = null
                        status = "Connecting to ${server.name}…"
                        scope.launch {
                            // serverBusy and selectingServerId are set before the launch, so a
                            // second press is ignored and the chosen card shows its spinner while
                            // the helper works. The callback closes the picker and leaves relink
                            // mode before handing the session up.
                            connectToServer(
                                token, clientIdentifier, server, { session ->
                                    showServerSelection = false
                                    manuallyRelinking = false
                                    onConnected(session)
                                }, serverBusyState,
                                selectingServerIdState, statusState, errorState
                            )
                        }
                    },
                    onUseAnotherAccount = {
                        if (serverBusy) return@PlexServerPicker
                        showServerSelection = false
                        serverOptions = emptyList()
                        manuallyRelinking = true
                        pin = null
                        error = null
                        status = null
                    }
                )
            } else if (plexSession != null && !manuallyRelinking && !accountToken.isNullOrBlank()) {
                // Needs a non-blank account token, because server discovery uses it. A saved
                // session with no token falls through to the link panel, which then shows the
                // legacy note.
                PlexCurrentServerPanel(
                    session = plexSession,
                    busy = serverBusy,
                    statusMessage = status,
                    onChooseServer = {
                        val token = accountToken ?: return@PlexCurrentServerPanel
                        if (serverBusy) return@PlexCurrentServerPanel
                        serverBusy = true
                        error = null
                        status = "Finding Plex servers…"
                        scope.launch {
                            // The picker is shown even for a single-server list, unlike the
                            // linking path, which connects directly to a single server.
                            discoverPlexServers(
                                token, clientIdentifier, serverBusyState, statusState, errorState,
                                serverOptionsState, showServerSelectionState
                            )
                        }
                    },
                    onRelink = {
                        if (serverBusy) return@PlexCurrentServerPanel
                        manuallyRelinking = true
                        pin = null
                        error = null
                        status = null
                    }
                )
            } else {
                // legacySession is true only for an existing Plex session without an account
                // token. Generate New Code clears the pin and error but does not request a code,
                // so the next press of the main button does.
                PlexLinkPanel(
                    pin = pin,
                    linking = linking,
                    statusMessage = status,
                    legacySession = plexSession != null && plexSession.accountToken.isNullOrBlank(),
                    autoGenerateLinkCode = autoGenerateLinkCode,
                    onGenerateCode = {
                        if (linking) return@PlexLinkPanel
                        linking = true
                        error = null
                        status = "Requesting Plex link code…"
                        scope.launch {
                            createLinkPinForPlex(clientIdentifier, pinState, statusState, linkingState, errorState)
                        }
                    },
                    onGenerateNewCode = {
                        if (linking) return@PlexLinkPanel
                        pin = null
                        error = null
                        status = null
                    }
                )
            }

            // The error shows under whichever view is active. Each action above clears it before
            // starting new work.
            error?.let { message ->
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = message,
                    color = BelvaLinThemedColor(0xFFE598A0),
                    fontSize = 9.sp
                )
            }
        }
    }
}

/**
 * Picks one of three bodies: the code panel when a pin exists, a spinner box while an automatic
 * request has not yet returned a pin, and otherwise a button that starts a request.
 */
@Composable
private fun PlexLinkPanel(
    pin: PlexLinkPin?,
    linking: Boolean,
    statusMessage: String?,
    legacySession: Boolean,
    autoGenerateLinkCode: Boolean,
    onGenerateCode: () -> Unit,
    onGenerateNewCode: () -> Unit,
) {
    Text(
        text = "Connect with Plex",
        color = primaryText,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold
    )
    Spacer(modifier = Modifier.height(4.dp))
    Text(
        text = "Scan the Plex QR code with your phone, then enter the link code shown on screen.",
        color = secondaryText,
        fontSize = 9.sp
    )

    // Shown only when the parent passed a Plex session that has no account token.
    if (legacySession) {
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = "Your existing Plex connection still works. Link it once more to enable the new multi-server switching feature.",
            color = accentText,
            fontSize = 8.5.sp
        )
    }

    Spacer(modifier = Modifier.height(10.dp))

    // Generate New Code appears only once polling has stopped, through a claim error, expiry or a
    // failed check, so it cannot interrupt an active link.
    if (pin != null) {
        PlexLinkCodePanel(
            pin = pin,
            linking = linking,
            statusMessage = statusMessage
        )

        if (!linking) {
            Spacer(modifier = Modifier.height(8.dp))
            PlexLinkActionButton(
                text = "Generate New Code",
                loading = false,
                enabled = true,
                onClick = onGenerateNewCode
            )
        }
    } else if (autoGenerateLinkCode && linking) {
        // Reached when auto mode is on and a request is running with no pin yet. It shows progress
        // in place of a button the user could press again.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(BelvaLinShapes.compact)
                .background(Brush.linearGradient(listOf(glassSurfaceStart, glassSurfaceEnd)))
                .border(1.dp, glassBorder, BelvaLinShapes.compact)
                .padding(horizontal = 14.dp, vertical = 16.dp),
            contentAlignment = Alignment.Center
        ) {
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    strokeWidth = 1.4.dp,
                    color = focusText
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = statusMessage ?: "Generating Plex link code…",
                    color = accentText,
                    fontSize = 9.sp
                )
            }
        }
    } else {
        // With auto mode this button only appears after an automatic attempt has ended with no
        // pin, hence the Retry wording. In manual mode it shows its spinner while a request is
        // running.
        PlexLinkActionButton(
            text = if (autoGenerateLinkCode) "Retry Plex Link" else "Generate Plex Link Code",
            loading = linking,
            enabled = !linking,
            onClick = onGenerateCode
        )
    }
}

/**
 * Shows the saved server's name, falling back to a generic label, and its URL. Both buttons are
 * disabled while a server request runs.
 */
@Composable
private fun PlexCurrentServerPanel(
    session: MediaServerSession,
    busy: Boolean,
    statusMessage: String?,
    onChooseServer: () -> Unit,
    onRelink: () -> Unit,
) {
    Text(
        text = "Plex Server",
        color = primaryText,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold
    )
    Spacer(modifier = Modifier.height(4.dp))
    Text(
        text = "Your Plex account is linked. You can switch between servers on this account without linking again.",
        color = secondaryText,
        fontSize = 9.sp
    )
    Spacer(modifier = Modifier.height(9.dp))
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(BelvaLinShapes.compact)
            .background(BelvaLinThemedColor(0x5535536A))
            .border(1.dp, glassBorder, BelvaLinShapes.compact)
            .padding(10.dp)
    ) {
        Text(
            text = session.serverName ?: "Current Plex Media Server",
            color = primaryText,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(modifier = Modifier.height(3.dp))
        Text(
            text = session.serverUrl,
            color = secondaryText,
            fontSize = 8.5.sp
        )
    }

    // The progress row needs both flags, so a status left over after work has finished is not
    // shown.
    if (busy && statusMessage != null) {
        Spacer(modifier = Modifier.height(7.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(
                modifier = Modifier.size(11.dp),
                strokeWidth = 1.3.dp,
                color = focusText
            )
            Spacer(modifier = Modifier.width(6.dp))
            Text(statusMessage, color = accentText, fontSize = 8.5.sp)
        }
    }

    Spacer(modifier = Modifier.height(9.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Only this button shows loading, because discovery is the only busy work started from
        // this panel.
        PlexLinkActionButton(
            text = "Choose Plex Server",
            loading = busy,
            enabled = !busy,
            onClick = onChooseServer
        )
        PlexLinkActionButton(
            text = "Relink Plex Account",
            loading = false,
            enabled = !busy,
            onClick = onRelink
        )
    }
}

/**
 * Lists one card per server, plus an escape to link a different account. Every control is disabled
 * while a server connection is in progress.
 */
@Composable
private fun PlexServerPicker(
    servers: List<PlexServerOption>,
    currentServerId: String?,
    selectingServerId: String?,
    busy: Boolean,
    onSelect: (PlexServerOption) -> Unit,
    onUseAnotherAccount: () -> Unit,
) {
    Text(
        text = "Choose Plex Server",
        color = primaryText,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold
    )
    Spacer(modifier = Modifier.height(4.dp))
    Text(
        text = "BelvaLin found ${servers.size} Plex Media Servers. Choose the server you want to use on this device.",
        color = secondaryText,
        fontSize = 9.sp
    )
    Spacer(modifier = Modifier.height(9.dp))

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // A card shows a spinner when its machineIdentifier matches selectingServerId, and is
        // marked current when it matches the saved session's server.
        servers.forEach { server ->
            PlexServerChoiceCard(
                server = server,
                current = server.machineIdentifier == currentServerId,
                loading = selectingServerId == server.machineIdentifier,
                enabled = !busy,
                onClick = { onSelect(server) }
            )
        }
    }

    Spacer(modifier = Modifier.height(9.dp))
    PlexLinkActionButton(
        text = "Use Another Plex Account",
        loading = false,
        enabled = !busy,
        onClick = onUseAnotherAccount
    )
}

/**
 * One focusable row per server. Fill colour is chosen in order of precedence: disabled, then
 * focused, then current, then the default. So a focused current card uses the focused fill.
 */
@Composable
private fun PlexServerChoiceCard(
    server: PlexServerOption,
    current: Boolean,
    loading: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Tracked locally because it drives both the border and the fill; it is reset only through
    // onFocusChanged.
    var focused by remember { mutableStateOf(false) }
    val shape = BelvaLinShapes.compact
    val accent = if (current) BelvaLinThemedColor(0xA69ED4FA) else glassBorder
    // A disabled card never shows the focus border, even if it still holds focus.
    val borderColor = if (focused && enabled) focusText else accent
    val background = when {
        !enabled -> BelvaLinThemedColor(0x302A4659)
        focused -> BelvaLinThemedColor(0x8C5D8FAF)
        current -> BelvaLinThemedColor(0x5A4E82A8)
        else -> BelvaLinThemedColor(0x4435536A)
    }

    // onFocusChanged sits ahead of clickable, whose focus state it observes. The remembered focus
    // key uses the machineIdentifier, so focus can be found again for the same server.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .belvaLinRememberFocus("plex-server:${server.machineIdentifier}", enabled = enabled)
            .onFocusChanged { focused = it.isFocused }
            .clip(shape)
            .background(background)
            .border(1.dp, borderColor, shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 11.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = server.name,
                color = if (enabled) primaryText else BelvaLinThemedColor(0xFF71818E),
                fontSize = 10.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.height(2.dp))
            Text(
                text = buildList {
                    // Produces two tags, for example "Owned  •  Local" or "Shared  •  Remote".
                    add(if (server.owned) "Owned" else "Shared")
                    add(if (server.local) "Local" else "Remote")
                }.joinToString("  •  "),
                color = secondaryText,
                fontSize = 8.5.sp
            )
        }
        // The spinner takes the place of the CURRENT badge while that card is connecting.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(12.dp),
                strokeWidth = 1.3.dp,
                color = Color.White
            )
        } else if (current) {
            Text(
                text = "CURRENT",
                color = focusText,
                fontSize = 7.5.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Shows a QR code for the fixed link page beside the pin's code, plus a status line that reflects
 * whether polling is still active.
 */
@Composable
private fun PlexLinkCodePanel(
    pin: PlexLinkPin,
    linking: Boolean,
    statusMessage: String?,
) {
    // The QR content never changes, so it is built once per panel with no keys. A failed encode
    // yields null for the life of the panel.
    val qrBitmap = remember { generateQrBitmap("https://plex.tv/link", 420) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(BelvaLinShapes.compact)
            .background(Brush.linearGradient(listOf(glassSurfaceStart, glassSurfaceEnd)))
            .border(1.dp, glassBorder, BelvaLinShapes.compact)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Without a bitmap the code and text fill the row alone, and the gap spacer is skipped
        // too.
        if (qrBitmap != null) {
            Box(
                modifier = Modifier
                    .size(142.dp)
                    .clip(BelvaLinShapes.compact)
                    .background(Color.White)
                    .padding(5.dp),
                contentAlignment = Alignment.Center
            ) {
                Image(
                    bitmap = qrBitmap.asImageBitmap(),
                    contentDescription = "Plex Link QR code",
                    modifier = Modifier.fillMaxWidth()
                )
            }
            Spacer(modifier = Modifier.width(18.dp))
        }

        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "Scan with your phone or visit plex.tv/link",
                color = primaryText,
                fontSize = 10.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.height(5.dp))
            Text(
                text = "Enter this code:",
                color = secondaryText,
                fontSize = 8.5.sp
            )
            Spacer(modifier = Modifier.height(3.dp))
            // Spaces out each character for reading at a distance; for example "AB12" is shown as
            // "A  B  1  2".
            Text(
                text = pin.code.toCharArray().joinToString("  "),
                color = focusText,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.6.sp
            )
            Spacer(modifier = Modifier.height(7.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (linking) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(11.dp),
                        strokeWidth = 1.3.dp,
                        color = focusText
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                }
                // A given status wins. Otherwise the wording depends on whether polling is still
                // running.
                Text(
                    text = statusMessage ?: if (linking) "Waiting for Plex…" else "Link code is not active.",
                    color = accentText,
                    fontSize = 8.5.sp
                )
            }
        }
    }
}

/**
 * Maps the Plex screens' buttons onto the shared action button, always passing loading and
 * enabled.
 */
@Composable
private fun PlexLinkActionButton(
    text: String,
    loading: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Positional arguments follow BelvaLinActionButton's parameter order, so reordering that
    // signature changes their meaning.
    BelvaLinActionButton(text, onClick, Modifier, true, enabled = enabled, loading = loading)
}

/**
 * Encodes content as a square black-on-white QR image of size by size pixels. Any exception during
 * encoding or bitmap creation gives null instead of a crash.
 */
private fun generateQrBitmap(content: String, size: Int): Bitmap? {
    return runCatching {
        // Sets the quiet zone to one module, so the code fills more of the square than with the
        // library default.
        val hints = mapOf(EncodeHintType.MARGIN to 1)
        // The matrix is requested at the full output size, so each cell maps to exactly one pixel
        // below.
        val matrix = MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
        val pixels = IntArray(size * size)
        for (y in 0 until size) {
            val rowOffset = y * size
            // Pixels are stored row by row, so index y * size + x matches the stride given to
            // setPixels. For example, with size 420, cell (3, 2) lands at index 843.
            for (x in 0 until size) pixels[rowOffset + x] = if (matrix.get(x, y)) Color.Black.toArgb() else Color.White.toArgb()
        }
        // The stride equals the width, and the write starts at offset 0 and origin 0,0, so the
        // whole array covers the bitmap exactly once.
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply {
            setPixels(pixels, 0, size, 0, 0, size, size)
        }
    }.getOrNull()
}
