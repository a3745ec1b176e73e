package uk.co.belvalin.ui.home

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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

// Draws an account's title, connection status, detail lines and its actions.
@Composable
private fun AccountCard(
    title: String,
    connected: Boolean,
    details: List<String>,
    primaryAction: String,
    onPrimary: () -> Unit,
    onSignOut: (() -> Unit)?,
) {
    // Padding comes after the glass surface, so the 12.dp inset falls inside the drawn background,
    // not around it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .belvaLinGlassSurface(shape = BelvaLinShapes.card)
            .padding(12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = title,
                    color = primaryText,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The weighted spacer takes all leftover width, pushing the status to the row's
                // end however short the title is.
                Spacer(modifier = Modifier.weight(1f))
                AccountConnectionStatus(connected)
            }
            Spacer(modifier = Modifier.height(7.dp))
            // The first detail line is highlighted while the account is connected.
            details.forEachIndexed { index, detail ->
                Text(
                    text = detail,
                    color = if (index == 0 && connected) BelvaLinThemedColor(0xFFE1E8EEL) else secondaryText,
                    fontSize = if (index == 0 && connected) 10.sp else 8.sp,
                    fontWeight = if (index == 0 && connected) FontWeight.Medium else FontWeight.Normal,
                )
                // Spacers go only between detail lines, so the last line sits directly on the
                // 10.dp gap below. An empty list draws no lines or gaps, leaving just the 7.dp and
                // 10.dp spacers.
                if (index < details.lastIndex) {
                    Spacer(modifier = Modifier.height(3.dp))
                }
            }
            Spacer(modifier = Modifier.height(10.dp))
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                SettingsCompactButton(
                    label = primaryAction,
                    style = "server-primary",
                    onClick = onPrimary,
                )
                // The sign-out button appears only when a callback is given. A null callback hides
                // it rather than showing it disabled.
                onSignOut?.let {
                    SettingsCompactButton(label = "Sign out", enabled = true, onClick = it)
                }
            }
        }
    }
}
