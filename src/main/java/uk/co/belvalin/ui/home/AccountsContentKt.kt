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

/**
 * Each row's callbacks pass that row's credentials back to the caller.
 */
@Composable
private fun IptvAccountsCard(
    currentSession: XtreamSession?,
    accounts: List<StoredXtreamCredentials>,
    activeAccountId: String?,
    switchingAccountId: String?,
    actionError: String?,
    hideServer: Boolean,
    onAdd: () -> Unit,
    onEdit: (StoredXtreamCredentials) -> Unit,
    onUse: (StoredXtreamCredentials) -> Unit,
    onRemove: (StoredXtreamCredentials) -> Unit,
) {
    val shape = BelvaLinShapes.compact
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .belvaLinGlassSurface(shape = BelvaLinShapes.card)
                .padding(12.dp),
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the title column the leftover width, so the count label keeps
                // its natural size at the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "IPTV Accounts",
                        color = primaryText,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(modifier = Modifier.height(3.dp))
                    Text(
                        "Save multiple IPTV providers and switch without signing out.",
                        color = secondaryText,
                        fontSize = 9.sp,
                    )
                }
                // The count label turns to the accent colour whenever a session exists, whatever
                // the count. An empty list reads "None saved".
                Text(
                    text =
                        when {
                            accounts.isEmpty() -> "None saved"
                            accounts.size == 1 -> "1 saved"
                            else -> "${accounts.size} saved"
                        },
                    color = if (currentSession != null) accentText else tertiaryText,
                    fontSize = 9.5.sp,
                    fontWeight = FontWeight.Medium,
                )
            }

            Spacer(modifier = Modifier.height(10.dp))

            if (accounts.isEmpty()) {
                Text(
                    text = "No IPTV accounts saved.",
                    color = secondaryText,
                    fontSize = 10.sp,
                )
            } else {
                // Keying by credentials.id ties each row's remembered state to its account, not
                // its position, so removing or reordering accounts does not hand one row's state
                // to another. Only the active account's row receives the session; every other row
                // gets null. noAccountSwitching is true only while no switch is in progress.
                accounts.forEachIndexed { index, credentials ->
                    key(credentials.id) {
                        IptvSavedAccountRow(
                            credentials = credentials,
                            isActive = credentials.id == activeAccountId,
                            isSwitching = credentials.id == switchingAccountId,
                            activeSession = currentSession?.takeIf { credentials.id == activeAccountId },
                            hideServer = hideServer,
                            noAccountSwitching = switchingAccountId == null,
                            onEdit = { onEdit(credentials) },
                            onUse = { onUse(credentials) },
                            onRemove = { onRemove(credentials) },
                        )
                    }
                    // The gap goes only between rows, never after the last one.
                    if (index != accounts.lastIndex) {
                        Spacer(modifier = Modifier.height(6.dp))
                    }
                }
            }

            // The spacer sits inside the check, so no gap is left when there is no error.
            if (actionError != null) {
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = actionError,
                    color = BelvaLinThemedColor(0xFFE598A0),
                    fontSize = 9.5.sp,
                )
            }

            Spacer(modifier = Modifier.height(10.dp))
            SettingsCompactButton(
                text = "+ Add account",
                onClick = onAdd,
            )
        }
    }
}
