/*
 * Shows a full-screen, centred placeholder that takes no inputs and keeps no state. It draws a
 * background layer with a column on top holding the startup brand and a small spinner.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Shown while startup resolves the deployment and restores a saved account: the wordmark over the
 * app background with a progress indicator.
 */
@Composable
fun StartupLoadingScreen() {
    // The Box fills the screen so the brush covers all of it. The test tag lets UI tests find this
    // screen while startup is still working.
    Box(
        modifier = Modifier.fillMaxSize().background(appBackgroundBrush).testTag("startup-loading"),
        contentAlignment = Alignment.Center,
    ) {
        // Drawn first in the Box, so it stays behind the column.
        BelvaLinAtmosphere(Modifier.fillMaxSize())
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            BelvaLinStartupBrand()
            Spacer(Modifier.height(24.dp))
            // With no progress value passed, the indicator spins indefinitely.
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = accentBright,
                strokeWidth = 2.dp,
            )
        }
    }
}
