package uk.co.belvalin.ui.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import uk.co.belvalin.data.iptv.StoredXtreamCredentials
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.deployment.BelvaLinIptvProvider

// Card listing the IPTV providers configured in BelvaLin Management, with connect, use and
// remove actions for each provider.
@Composable
private fun ManagedIptvProvidersCard(
    providers: List<BelvaLinIptvProvider>,
    accounts: List<StoredXtreamCredentials>,
    currentSession: XtreamSession?,
    activeAccountId: String?,
    switchingAccountId: String?,
    actionError: String?,
    onConnect: (BelvaLinIptvProvider, StoredXtreamCredentials?) -> Unit,
    onUse: (StoredXtreamCredentials?) -> Unit,
    onRemove: (StoredXtreamCredentials?) -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .belvaLinGlassSurface(shape = BelvaLinShapes.card)
            .padding(12.dp),
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("IPTV Providers", color = primaryText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(3.dp))
                    Text(
                        "Choose a configured provider, connect your account and switch providers without signing out.",
                        color = secondaryText,
                        fontSize = 9.sp,
                    )
                }
                Text(
                    if (providers.isEmpty()) "None configured" else if (providers.size == 1) "1 provider" else "${providers.size} providers",
                    color = if (providers.isEmpty()) tertiaryText else accentText,
                    fontSize = 9.5.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            Spacer(Modifier.height(10.dp))
            if (providers.isEmpty()) {
                Text(
                    "No IPTV providers are currently configured in BelvaLin Management.",
                    color = BelvaLinThemedColor(0xFFE598A0),
                    fontSize = 9.5.sp,
                )
            } else {
                providers.forEachIndexed { index, provider ->
                    // Prefer credentials linked to this provider, otherwise unlinked credentials for the same server.
                    val credentials = accounts.firstOrNull { it.managedProviderId == provider.id }
                        ?: accounts.firstOrNull { it.managedProviderId == null && it.serverUrl.trim().trimEnd().equals(provider.serverUrl.trim().trimEnd(), ignoreCase = true) }
                    val isCurrent = credentials != null && credentials.id == activeAccountId
                    val isSwitching = credentials != null && credentials.id == switchingAccountId
                    key(provider.id) {
                        ManagedIptvProviderRow(
                            provider = provider,
                            credentials = credentials,
                            isCurrent = isCurrent,
                            isSwitching = isSwitching,
                            currentSession = currentSession?.takeIf { isCurrent },
                            noSwitchInProgress = switchingAccountId == null,
                            onConnect = { onConnect(provider, credentials) },
                            onUse = { onUse(credentials) },
                            onRemove = { onRemove(credentials) },
                        )
                    }
                    if (index < providers.lastIndex) Spacer(Modifier.height(6.dp))
                }
            }
            if (actionError != null) {
                Spacer(Modifier.height(8.dp))
                Text(actionError, color = BelvaLinThemedColor(0xFFE598A0), fontSize = 9.5.sp)
            }
        }
    }
}
