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
import uk.co.belvalin.deployment.BelvaLinIptvProvider

@Composable
private fun ManagedIptvProviderRow(
    provider: BelvaLinIptvProvider,
    saved: StoredXtreamCredentials?,
    active: Boolean,
    switching: Boolean,
    currentSession: XtreamSession?,
    actionsEnabled: Boolean,
    onConnect: () -> Unit,
    onUse: () -> Unit,
    onRemove: () -> Unit
) {
    val shape = BelvaLinShapes.compact
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(
                if (active) BelvaLinThemedColor(0x3B4E82A8)
                else BelvaLinThemedColor(0x24243D4F)
            )
            .border(
                1.dp,
                if (active) BelvaLinThemedColor(0x7A9ED4FA)
                else BelvaLinThemedColor(0x365F7B90),
                shape
            )
            .padding(horizontal = 10.dp, vertical = 8.dp)
    ) {
        Column(Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        text = provider.name,
                        color = primaryText,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    if (provider.isDefault) {
                        Spacer(Modifier.height(2.dp))
                        Text(
                            text = "Default provider",
                            color = secondaryText,
                            fontSize = 8.sp
                        )
                    }
                }

                // Checks run in order, so switching wins over active, and active wins over saved.
                // A row that is both active and switching reads "CONNECTING…".
                Text(
                    text = when {
                        switching -> "CONNECTING…"
                        active -> "IN USE"
                        saved != null -> "SAVED"
                        else -> "NOT CONNECTED"
                    },
                    color = if (active || switching) {
                        accentText
                    } else if (saved != null) {
                        BelvaLinThemedColor(0xFF98AFC0)
                    } else {
                        tertiaryText
                    },
                    fontSize = 8.5.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }

            // With no saved credentials, the row shows a prompt and only the Connect action.
            if (saved == null) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "Select Connect to enter the username and password for this provider.",
                    color = secondaryText,
                    fontSize = 8.5.sp
                )
            } else {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = saved.username,
                    color = BelvaLinThemedColor(0xFFD7E1E8),
                    fontSize = 9.5.sp
                )
                // Account details show only on the row in use and only once a session exists. A
                // saved but inactive row shows just the username.
                if (active && currentSession != null) {
                    val maxConnections = currentSession.account.maxConnections
                    // A maxConnections of zero or less leaves out the connection count.
                    val connectionText = if (maxConnections > 0) {
                        "${currentSession.account.activeConnections} of $maxConnections connections active"
                    } else {
                        null
                    }
                    val status = currentSession.account.status
                    // A blank status is dropped, so both parts are optional. For example, "Active"
                    // with 1 of 2 gives "Active  •  1 of 2 connections active".
                    val summary = listOfNotNull(status.ifBlank { null }, connectionText)
                        .joinToString("  •  ")
                    // When both parts are missing, the spacer and text are skipped, so no empty
                    // gap is left.
                    if (summary.isNotBlank()) {
                        Spacer(Modifier.height(3.dp))
                        Text(
                            text = summary,
                            color = secondaryText,
                            fontSize = 8.5.sp
                        )
                    }
                }
            }

            Spacer(Modifier.height(7.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                if (saved == null) {
                    SettingsCompactButton("Connect") {
                        // The buttons stay visible while actionsEnabled is false, and a press is
                        // then ignored.
                        if (actionsEnabled) onConnect()
                    }
                } else {
                    // The active row has no "Use account" button. While switching, the button's
                    // label changes to "Connecting…".
                    if (!active) {
                        SettingsCompactButton(
                            if (switching) "Connecting…" else "Use account",
                            testTag = "use-account"
                        ) {
                            if (actionsEnabled) onUse()
                        }
                    }
                    // Edit uses the same onConnect callback as Connect, so both open the same
                    // credential entry.
                    SettingsCompactButton("Edit") {
                        if (actionsEnabled) onConnect()
                    }
                    SettingsCompactButton("Remove", danger = true) {
                        if (actionsEnabled) onRemove()
                    }
                }
            }
        }
    }
}
