package uk.co.belvalin.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import uk.co.belvalin.data.iptv.XtreamEpgProgramme

// Lays out the channel name, the current programme's times, title and progress bar,
// its description, and the next programme.
@Composable
private fun ProgrammeInformation(
    channelName: String,
    programme: XtreamEpgProgramme,
    nextProgramme: XtreamEpgProgramme?,
    nowEpochSeconds: Long,
) {
    // Duration is clamped to at least 1 so a programme whose end is not after its start (zero or
    // negative length) never divides by zero; such a programme then counts as one second long.
    val duration = (programme.endEpochSeconds - programme.startEpochSeconds).coerceAtLeast(1L)
    // Elapsed is held between 0 and the duration, so before the start the bar is empty and after
    // the end it stays full. Example: start 1000, end 4600, now 2800 gives elapsed 1800 of 3600.
    val elapsed = (nowEpochSeconds - programme.startEpochSeconds).coerceIn(0L, duration)
    // Fraction of the programme already aired, e.g. 1800 / 3600 = 0.5, so the bar fills half the
    // width.
    val progress = (elapsed.toFloat() / duration).coerceIn(0f, 1f)

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = channelName,
                modifier = Modifier.weight(1f),
                color = BelvaLinThemedColor(0xFFD8E2E9),
                fontSize = 10.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                text = "NOW",
                color = BelvaLinThemedColor(0xFF9ED4FA),
                fontSize = 8.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.5.sp,
            )
        }
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = "${formatProgrammeTime(programme.startEpochSeconds)} – ${formatProgrammeTime(programme.endEpochSeconds)}",
            color = BelvaLinThemedColor(0xFF9ED4FA),
            fontSize = 8.5.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(modifier = Modifier.height(2.dp))
        Text(
            text = programme.title,
            color = BelvaLinThemedColor(0xFFF7FAFC),
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Spacer(modifier = Modifier.height(5.dp))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(2.dp)
                .background(BelvaLinThemedColor(0x4E7894A9)),
            contentAlignment = Alignment.TopStart,
        ) {
            // The inner box takes the progress fraction of the outer track's width, drawing the
            // played part over the dimmer full-width track.
            Box(
                modifier = Modifier
                    .fillMaxWidth(progress)
                    .fillMaxHeight()
                    .background(BelvaLinThemedColor(0xFF8ACBFA)),
            )
        }
        // The description and the spacer above it are left out together when the text is empty or
        // whitespace, so no gap is left behind.
        if (programme.description.isNotBlank()) {
            Spacer(modifier = Modifier.height(5.dp))
            Text(
                text = programme.description,
                color = BelvaLinThemedColor(0xFFC2CED7),
                fontSize = 9.sp,
                lineHeight = 10.5.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
        // The weighted spacer takes up the leftover height, pushing the next-programme line to the
        // bottom of the column.
        Spacer(modifier = Modifier.weight(1f))
        if (nextProgramme != null) {
            Text(
                text = "Next ${formatProgrammeTime(nextProgramme.startEpochSeconds)}   ${nextProgramme.title}",
                color = BelvaLinThemedColor(0xFFAFC0CE),
                fontSize = 8.5.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
