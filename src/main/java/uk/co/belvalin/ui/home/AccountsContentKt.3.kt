package uk.co.belvalin.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import uk.co.belvalin.data.iptv.MediaServerProviderType
import uk.co.belvalin.data.iptv.MediaServerSession

@Composable
private fun AccountEditorPage(
    isTvMode: Boolean,
    header: (@Composable () -> Unit)?,
    editor: @Composable () -> Unit,
) {
    if (isTvMode) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The 200dp box is laid out even when header is null, so the editor column starts at
            // the same offset either way.
            Box(
                modifier = Modifier.width(200.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                header?.invoke()
            }
            // The weight lets the editor take all width left after the 200dp box and 16dp gap.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "Use your remote",
                    color = primaryText,
                    fontSize = 10.5.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(3.dp))
                Text(
                    text = "Enter the account details directly on this device.",
                    color = secondaryText,
                    fontSize = 8.5.sp,
                )
                Spacer(Modifier.height(9.dp))
                editor()
            }
        }
    } else {
        // Stacked layout: the optional header goes below the editor
        editor()
        if (header != null) {
            Spacer(Modifier.height(12.dp))
            header()
        }
    }
}

private fun buildMediaServerDetails(
    session: MediaServerSession?,
    hideServer: Boolean,
): List<String> {
    // A null session yields the single line "Not connected" rather than an empty list.
    if (session == null) {
        return listOf("Not connected")
    }
    // Nulls are dropped, so a missing user or server name leaves no blank line. Order here is
    // display order, e.g. a Plex session with hideServer true gives provider, user, server name,
    // with no URL.
    return listOfNotNull(
        session.provider.displayName,
        session.userName,
        // The server name is only shown for Plex
        session.serverName?.takeIf { session.provider == MediaServerProviderType.PLEX },
        session.serverUrl.takeIf { !hideServer },
    )
}
