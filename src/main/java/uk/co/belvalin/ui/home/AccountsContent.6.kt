package uk.co.belvalin.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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

// Card shown for a provider whose configuration comes from BelvaLin Management.
@Composable
private fun ManagedProviderSelectedCard(providerName: String) {
    // The same shape is used for clipping and for the border, so the outline follows the clipped
    // corners.
    val shape = BelvaLinShapes.compact
    // Modifier order matters: clipping before the background rounds its fill, and padding comes
    // last so the content sits inside the border.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(BelvaLinThemedColor(0x332A5068))
            .border(1.dp, BelvaLinThemedColor(0x5E6E91A8), shape)
            .padding(horizontal = 11.dp, vertical = 9.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the text column all width left after the badge, so the badge stays
            // at the right edge.
            Column(
                modifier = Modifier.weight(1f),
            ) {
                Text(
                    text = providerName,
                    color = primaryText,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    text = "Configured in BelvaLin Management",
                    color = secondaryText,
                    fontSize = 8.5.sp,
                )
            }
            Text(
                text = "MANAGED",
                color = accentText,
                fontSize = 8.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
