/*
 * Renders a compact 30 dp action button whose label gets a left chevron prefix, e.g. "Back" shows
 * "‹  Back".
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun BelvaLinBackButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    BelvaLinActionButton(
        text = "‹  $text",
        onClick = onClick,
        modifier = modifier,
        height = 30.dp,
    )
}
