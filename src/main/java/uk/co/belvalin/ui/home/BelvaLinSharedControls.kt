/*
 * Provides the shared building blocks of the TV screens: page headings, several kinds of focusable
 * list rows, a row layout for filter tabs, and poster cards. Every interactive control keeps its
 * own focused flag, set by onFocusChanged, and switches its fill and text colours from it. Each
 * control also tags itself with belvaLinRememberFocus, using a key built from its kind and its
 * label or title. Modifier order matters throughout: the focus observer sits outside clickable so
 * it sees the focus target that clickable adds. Clip comes before background so the fill takes the
 * shape, and padding comes last so it falls inside the clickable and filled area.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * Title and one explanatory line at the top of a page, also used where a page has nothing to
 * show. A blank subtitle leaves the title alone.
 */
@Composable
fun BelvaLinPageIntro(
    title: String,
    subtitle: String,
) {
    // Both lines are left-aligned and span the full width. The title is cut to one line and the
    // subtitle to two.
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = title,
            color = primaryText,
            fontSize = 23.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // A blank subtitle skips its spacer as well, so the title stands alone with no gap below
        // it.
        if (subtitle.isNotBlank()) {
            Spacer(Modifier.height(5.dp))
            Text(
                text = subtitle,
                color = secondaryText,
                fontSize = 11.sp,
                lineHeight = 16.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Page intro under a back button, for pages opened from another page.
 */
@Composable
fun BelvaLinSubpageHeader(
    backText: String,
    title: String,
    subtitle: String,
    onBack: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
    ) {
        // The back button comes first, 10dp above the standard intro, so these pages keep the same
        // heading as top-level pages.
        BelvaLinBackButton(text = backText, onClick = onBack)
        Spacer(Modifier.height(10.dp))
        BelvaLinPageIntro(title = title, subtitle = subtitle)
    }
}

/**
 * One line of a plain list. Focus shows as a light fill and selection as a faint one with a dot,
 * as in the category rows; compact rows are shorter and use smaller text.
 */
@Composable
fun BelvaLinListRow(
    title: String,
    selected: Boolean,
    compact: Boolean = false,
    maxLines: Int = 1,
    onClick: () -> Unit,
) {
    // Set from onFocusChanged below and used for both the fill and the text colour.
    var focused by remember { mutableStateOf(false) }
    // Focus outranks selection. A row that is both focused and selected shows the focus fill, with
    // only the dot to mark selection.
    val background = when {
        focused -> primaryText
        selected -> Color.White.copy(alpha = 0.12f)
        else -> Color.Transparent
    }
    // Compact rows lower the minimum height from 36dp to 30dp and shrink the padding. The text
    // weight of 1f pushes the selection dot to the end.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .belvaLinRememberFocus("list-row:$title")
            .heightIn(min = if (compact) 30.dp else 36.dp)
            .onFocusChanged { focused = it.isFocused }
            .clip(BelvaLinShapes.compact)
            .background(background)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(
                horizontal = if (compact) 10.dp else 14.dp,
                vertical = if (compact) 5.dp else 8.dp,
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            color = if (focused) appBackground else primaryText,
            fontSize = if (compact) 10.sp else 11.sp,
            fontWeight = FontWeight.Medium,
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
            lineHeight = if (compact) 13.sp else 14.sp,
            modifier = Modifier.weight(1f),
        )
        // The dot and its spacer exist only on the selected row, so unselected titles can use the
        // full width.
        if (selected) {
            Spacer(Modifier.width(6.dp))
            Text(
                text = "•",
                color = if (focused) appBackground else primaryText,
                fontSize = 10.sp,
            )
        }
    }
}

/**
 * A row that opens or picks its item, with a short hint at the end, e.g. a channel count.
 */
@Composable
fun BelvaLinSelectableRow(
    label: String,
    hint: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    contentDescription: String = label,
) {
    // Tracks focus for the surface highlight and the text colours.
    var focused by remember { mutableStateOf(false) }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .belvaLinRememberFocus("selectable-row:$label", enabled = enabled)
            .heightIn(min = 38.dp)
            .onFocusChanged { focused = it.isFocused }
            .alpha(if (enabled) 1f else 0.45f)
            .belvaLinInteractiveSurface(focused = focused)
            .semantics(mergeDescendants = true) { this.contentDescription = contentDescription }
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = if (focused) focusText else primaryText,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        Spacer(Modifier.width(10.dp))
        // The hint is never ellipsized, so a long hint takes width from the label, which truncates
        // instead.
        Text(
            text = hint,
            color = if (focused) focusText else secondaryText,
            fontSize = 9.sp,
            maxLines = 1,
        )
    }
}

/**
 * A row with a round marker that is filled while the row is selected.
 */
@Composable
fun BelvaLinRadioRow(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    var focused by remember { mutableStateOf(false) }
    // Priority is focus, then selection, then the plain colour. The same colour draws both the
    // ring and the inner dot.
    val markColor = if (focused) focusText else if (selected) accentBright else secondaryText
    Row(
        modifier = modifier
            .fillMaxWidth()
            .belvaLinRememberFocus("radio-row:$label", enabled = enabled)
            .heightIn(min = 38.dp)
            .onFocusChanged { focused = it.isFocused }
            .alpha(if (enabled) 1f else 0.45f)
            .belvaLinInteractiveSurface(focused = focused, selected = selected)
            .clickable(enabled = enabled, role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 14dp ring with a 1.5dp border. The 6dp dot inside it is drawn only when the row is
        // selected.
        Box(
            modifier = Modifier
                .size(14.dp)
                .border(1.5.dp, markColor, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (selected) {
                Box(
                    Modifier
                        .size(6.dp)
                        .background(markColor, CircleShape)
                )
            }
        }
        Spacer(Modifier.width(10.dp))
        Text(
            text = label,
            color = if (focused) focusText else primaryText,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Lays filter tabs out in one row, each tab held to at most maxWidth by maxHeight and centred
 * on the tallest.
 */
@Composable
fun BelvaLinFilterTabsRow(
    maxWidth: Dp,
    maxHeight: Dp,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Each tab is measured against its own fixed bounds rather than the parent's constraints, so
    // every tab is capped at maxWidth by maxHeight whatever room the parent gives.
    Layout(content = content, modifier = modifier) { measurables, constraints ->
        val spacing = 8.dp.roundToPx()
        val tabConstraints = Constraints(maxWidth = maxWidth.roundToPx(), maxHeight = maxHeight.roundToPx())
        val tabs = measurables.map { it.measure(tabConstraints) }
        val rowHeight = tabs.maxOfOrNull { it.height } ?: 0
        // The width is the sum of the tabs plus one gap between each pair. Three tabs of 100, 80
        // and 120 px with an 8 px gap give 300 + 16 = 316. With no tabs, -1 is coerced to 0, so
        // the row is 0 wide.
        val rowWidth = tabs.sumOf { it.width } + spacing * (tabs.size - 1).coerceAtLeast(0)
        // The reported size is forced into the parent's range. Tabs are still placed at their
        // measured sizes.
        layout(
            rowWidth.coerceIn(constraints.minWidth, constraints.maxWidth),
            rowHeight.coerceIn(constraints.minHeight, constraints.maxHeight),
        ) {
            // Tabs run from x = 0 with one gap after each. placeRelative mirrors the positions in
            // right-to-left layouts.
            var x = 0
            tabs.forEach { tab ->
                tab.placeRelative(x, (rowHeight - tab.height) / 2)
                x += tab.width + spacing
            }
        }
    }
}

/**
 * A list entry with an icon, a title, a metadata line and the action it leads to at the end.
 */
@Composable
fun BelvaLinContentRow(
    title: String,
    metadata: String,
    actionLabel: String,
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Tracks focus for the surface and for the icon, text and action colours.
    var focused by remember { mutableStateOf(false) }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .belvaLinRememberFocus("content-row:$title")
            .heightIn(min = 52.dp)
            .onFocusChanged { focused = it.isFocused }
            .belvaLinInteractiveSurface(focused = focused)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative, with no content description, and switches from the accent tint
        // to the focus colour when focused.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = if (focused) focusText else accentText,
        )
        Spacer(Modifier.width(12.dp))
        // The title and metadata column takes all width left between icon and action label, so
        // those two are never squeezed.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = if (focused) focusText else primaryText,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(3.dp))
            Text(
                text = metadata,
                color = if (focused) focusText else secondaryText,
                fontSize = 9.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(12.dp))
        // The action label is not ellipsized, so it always shows in full at the end of the row.
        Text(
            text = actionLabel,
            color = if (focused) focusText else accentText,
            fontSize = 9.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Artwork of a fixed width and aspect ratio with a kind badge, the title and an optional caption
 * under it. OK opens; a long press, by touch or by holding OK, runs onLongClick.
 */
@Composable
fun BelvaLinPoster(
    title: String,
    aspectRatio: Float,
    imageUrl: String?,
    badge: String,
    imageWidth: Dp,
    caption: String?,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    // The handler is attached with onPreviewKeyEvent, so it sees remote keys before
    // combinedClickable below does. That lets holding OK reach onLongClick.
    val keyHandler = rememberTvSelectKeyHandler(onClick, onLongClick)
    Column(
        modifier = Modifier
            .width(imageWidth)
            .belvaLinRememberFocus("poster:$title")
            .onFocusChanged { focused = it.isFocused }
            .onPreviewKeyEvent(keyHandler)
            .belvaLinGlassSurface(focused = focused, shape = BelvaLinShapes.card)
            .combinedClickable(
                role = Role.Button,
                onLongClick = onLongClick,
                onClick = onClick,
            )
            .padding(5.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The artwork box takes the poster width and the given aspect ratio. For example, a width
        // of 130dp with ratio 1 gives a square.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(aspectRatio)
                .clip(BelvaLinShapes.compact)
                .background(cardBackground)
        ) {
            BelvaLinArtwork(imageUrl, title)
            // The badge overlays the artwork's top-start corner. The outer 7dp padding is a margin
            // from the corner, and the inner padding spaces the text inside its dark pill.
            Text(
                text = badge,
                color = accentText,
                fontSize = 9.sp,
                maxLines = 1,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(7.dp)
                    .background(Color(0xDE101313), BelvaLinShapes.compact)
                    .padding(horizontal = 6.dp, vertical = 3.dp),
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(
            text = title,
            color = if (focused) focusText else primaryText,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 5.dp),
        )
        // The caption and its spacer are drawn only when a caption is given. The bottom padding
        // then closes the card under the caption instead of under the title.
        if (caption != null) {
            Spacer(Modifier.height(3.dp))
            Text(
                text = caption,
                color = secondaryText,
                fontSize = 9.sp,
                lineHeight = 12.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(start = 5.dp, end = 5.dp, bottom = 5.dp),
            )
        }
    }
}
