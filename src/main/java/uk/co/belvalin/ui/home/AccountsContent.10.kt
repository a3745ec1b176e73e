package uk.co.belvalin.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import uk.co.belvalin.data.iptv.MediaServerSession
import uk.co.belvalin.data.iptv.StoredXtreamCredentials
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.deployment.BelvaLinIptvProvider

@Composable
private fun AccountConnectionStatus(connected: Boolean) {
    // The same shape is passed to both clip and border so the outline follows the clipped corners.
    val compact = BelvaLinShapes.compact
    Box(
        modifier = Modifier
            .height(22.dp)
            .clip(compact)
            .background(if (connected) success.copy(alpha = 0.1f) else glassSurfaceStartSoft.copy(alpha = 0.58f))
            .border(1.dp, if (connected) success.copy(alpha = 0.38f) else glassBorder, compact)
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = if (connected) "CONNECTED" else "NOT CONNECTED",
            color = if (connected) success else tertiaryText,
            fontSize = 7.8.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.35.sp
        )
    }
}

@Composable
private fun SettingsActionButton(text: String, enabled: Boolean, loading: Boolean, onClick: () -> Unit) {
    BelvaLinActionButton(text = text, primary = true, enabled = enabled, loading = loading, onClick = onClick)
}

@Composable
private fun SettingsCompactButton(text: String, danger: Boolean = false, focusIdentity: String = text, onClick: () -> Unit) {
    // Compact buttons have a fixed 30 dp height and are always enabled, with no loading state.
    BelvaLinActionButton(text = text, onClick = onClick, height = 30.dp, destructive = danger, focusKey = focusIdentity)
}

/**
 * Every argument is forwarded unchanged; this function only places the content inside the
 * "account-overview" focus region.
 */
@Composable
fun AccountsOverview(
    session: XtreamSession?,
    savedIptvAccounts: List<StoredXtreamCredentials>,
    activeIptvAccountId: String?,
    iptvSwitchingAccountId: String?,
    iptvAccountActionError: String?,
    currentMediaServerSession: MediaServerSession?,
    managedIptvProviders: List<BelvaLinIptvProvider>,
    panelIptv: Boolean,
    hideIptvServer: Boolean,
    hideMediaServerAddress: Boolean,
    onAddIptv: () -> Unit,
    onConnectManagedProvider: (BelvaLinIptvProvider, StoredXtreamCredentials) -> Unit,
    onEditIptv: (StoredXtreamCredentials) -> Unit,
    onUseIptv: (StoredXtreamCredentials) -> Unit,
    onRemoveIptv: (StoredXtreamCredentials) -> Unit,
    onEditMediaServer: () -> Unit,
    onSignOutMediaServer: () -> Unit
) {
    BelvaLinFocusRegion("account-overview") {
        AccountsOverviewFocusContent(
        session = session,
        savedIptvAccounts = savedIptvAccounts,
        activeIptvAccountId = activeIptvAccountId,
        iptvSwitchingAccountId = iptvSwitchingAccountId,
        iptvAccountActionError = iptvAccountActionError,
        currentMediaServerSession = currentMediaServerSession,
        managedIptvProviders = managedIptvProviders,
        panelIptv = panelIptv,
        hideIptvServer = hideIptvServer,
        hideMediaServerAddress = hideMediaServerAddress,
        onAddIptv = onAddIptv,
        onConnectManagedProvider = onConnectManagedProvider,
        onEditIptv = onEditIptv,
        onUseIptv = onUseIptv,
        onRemoveIptv = onRemoveIptv,
        onEditMediaServer = onEditMediaServer,
        onSignOutMediaServer = onSignOutMediaServer
    )
    }
}
