package uk.co.belvalin.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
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
import uk.co.belvalin.data.iptv.StoredXtreamCredentials
import uk.co.belvalin.data.iptv.XtreamSession

/**
 * One saved IPTV account, with its status and the use, edit and remove actions.
 */
@Composable
private fun IptvSavedAccountRow(
    saved: StoredXtreamCredentials,
    active: Boolean,
    switching: Boolean,
    currentSession: XtreamSession?,
    hideServer: Boolean,
    actionsEnabled: Boolean,
    onEdit: () -> Unit,
    onUse: () -> Unit,
    onRemove: () -> Unit
) {
    val shape = BelvaLinShapes.compact
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (active) BelvaLinThemedColor(0x3B4E82A8) else BelvaLinThemedColor(0x24243D4F))
            .border(1.dp, if (active) BelvaLinThemedColor(0x7A9ED4FA) else BelvaLinThemedColor(0x365F7B90), shape)
            .padding(horizontal = 10.dp, vertical = 8.dp)
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    iptvAccountLabel(saved, hideServer),
                    color = primaryText,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.weight(1f))
                // Switching is checked before active, so a row being connected never reads "IN
                // USE" or "SAVED".
                Text(
                    if (switching) "Connecting…" else if (active) "IN USE" else "SAVED",
                    color = if (active || switching) accentText else tertiaryText,
                    fontSize = 8.5.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Spacer(Modifier.height(4.dp))
            Text(saved.username, color = BelvaLinThemedColor(0xFFD7E1E8), fontSize = 9.5.sp)
            if (!hideServer) {
                Spacer(Modifier.height(2.dp))
                Text(saved.serverUrl, color = secondaryText, fontSize = 8.5.sp)
            } else {
                // With the server hidden, show the managed provider name instead (if any)
                saved.managedProviderName?.takeIf { it.isNotBlank() }?.let {
                    // Spacer sits inside the let so a null or blank provider name leaves no gap.
                    Spacer(Modifier.height(2.dp))
                    Text(it, color = secondaryText, fontSize = 8.5.sp)
                }
            }
            if (active && currentSession != null) {
                // Status and connection count are joined with a bullet, and each is left out when
                // empty: status "Active", 1 of max 2 gives "Active  •  1 of 2 connections active".
                // A maxConnections of 0 or less drops the count.
                val summary = listOfNotNull(
                    currentSession.account.status.takeIf { it.isNotBlank() },
                    currentSession.account.maxConnections.takeIf { it > 0 }
                        ?.let { "${currentSession.account.activeConnections} of ${currentSession.account.maxConnections} connections active" }
                ).joinToString("  •  ")
                // Both parts can be missing, so the spacer and text are skipped rather than
                // leaving an empty gap.
                if (summary.isNotBlank()) {
                    Spacer(Modifier.height(3.dp))
                    Text(summary, color = secondaryText, fontSize = 8.5.sp)
                }
            }
            Spacer(Modifier.height(7.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The active account gets no use button; while switching it still shows,
                // relabelled "Connecting…".
                if (!active) {
                    SettingsCompactButton(
                        text = if (switching) "Connecting…" else "Use account",
                        testTag = "use-account",
                        onClick = { if (actionsEnabled) onUse() }
                    )
                }
                SettingsCompactButton(text = "Edit", onClick = { if (actionsEnabled) onEdit() })
                SettingsCompactButton(
                    text = "Remove",
                    destructive = true,
                    onClick = { if (actionsEnabled) onRemove() }
                )
            }
        }
    }
}
