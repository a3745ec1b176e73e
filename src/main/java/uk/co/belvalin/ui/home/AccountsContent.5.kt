package uk.co.belvalin.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Focus-content layout that stacks two sections on narrow widths and places them side by side
// on wider ones.

@Composable
private fun BoxWithConstraintsScope.FocusContentLayout(
    accountPanel: @Composable () -> Unit,
    linkPanel: @Composable () -> Unit,
) {
    // Below 640dp the panels are emitted one after another with a 12dp spacer; at exactly 640dp
    // the row layout applies.
    if (maxWidth < 640.dp) {
        accountPanel()
        Spacer(Modifier.height(12.dp))
        linkPanel()
    } else {
        Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
            // Equal weights split the width left after the 20dp gap, e.g. 700dp gives 340dp per
            // panel.
            Box(Modifier.weight(1f)) {
                accountPanel()
            }
            Box(Modifier.weight(1f)) {
                linkPanel()
            }
        }
    }
}
