/*
 * Draws profile avatars and a full-screen "Who's watching?" profile picker for a TV home screen.
 * Both avatar overloads end in the kind-and-value one. It paints a gradient circle using the theme
 * of the built-in option looked up by the value, then shows either a local custom image or a
 * silhouette drawn on a canvas. The home button, the switcher cards and the action button each
 * keep their own focused flag, set from onFocusChanged, and use it to pick borders, backgrounds
 * and text styles. The overlay wraps its content in a focus region, lays profiles out four per row
 * and requests focus for the active (or first) card; choosing a card reports its id and then
 * dismisses.
 */
package uk.co.belvalin.ui.home

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import java.io.File
import uk.co.belvalin.data.iptv.BelvaLinProfile
import uk.co.belvalin.data.iptv.BelvaLinProfileAvatarKind
import uk.co.belvalin.data.iptv.BelvaLinProfileState

/**
 * Unpacks the profile's avatar kind and value and passes them, with the styling flags unchanged,
 * to the overload below.
 */
@Composable
internal fun BelvaLinProfileAvatar(
    profile: BelvaLinProfile,
    modifier: Modifier = Modifier,
    showBorder: Boolean = false,
    selected: Boolean = false
) {
    BelvaLinProfileAvatar(
        avatarKind = profile.avatarKind,
        avatarValue = profile.avatarValue,
        modifier = modifier,
        showBorder = showBorder,
        selected = selected
    )
}

/**
 * A custom image wins only when the kind is CUSTOM, the value is not blank and the file exists on
 * disk; in every other case the silhouette is drawn.
 */
@Composable
internal fun BelvaLinProfileAvatar(
    avatarKind: BelvaLinProfileAvatarKind,
    avatarValue: String,
    modifier: Modifier = Modifier,
    showBorder: Boolean = false,
    selected: Boolean = false
) {
    // Custom avatars store a local image path; fall back to the silhouette when it is missing.
    val customImageFile = avatarValue
        .takeIf { it.isNotBlank() && avatarKind == BelvaLinProfileAvatarKind.CUSTOM }
        ?.let(::File)
        ?.takeIf { it.exists() }
    // The value is looked up in the built-in catalog even for custom avatars, where it holds a
    // file path, so the gradient behind either kind of content always comes from that lookup's
    // theme.
    val builtInOption = BelvaLinBuiltInAvatarCatalog.optionFor(avatarValue)
    val palette = BelvaLinThemeCatalog.paletteFor(builtInOption.theme)
    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(
                brush = Brush.linearGradient(
                    listOf(palette.accentBright, palette.accent, palette.accentSoft)
                )
            )
            .then(
                if (showBorder || selected) {
                    Modifier.border(
                        width = if (selected) 2.dp else 1.dp,
                        color = if (selected) accentBright else focusBorder,
                        shape = CircleShape
                    )
                } else {
                    Modifier
                }
            ),
        contentAlignment = Alignment.Center
    ) {
        // Crop fills the clipped circle with the image, so a picture that is not square is trimmed
        // rather than letterboxed.
        if (customImageFile != null) {
            AsyncImage(
                model = customImageFile,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            BelvaLinPersonSilhouette(
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}

/**
 * All coordinates are fractions of the canvas size, so the figure scales to whatever size the
 * caller gives. The head radius uses minDimension so the head stays round on a canvas that is not
 * square. At 96 by 96, centerX is 48, the head radius about 13.9 and the head centre y 33.6.
 */
@Composable
private fun BelvaLinPersonSilhouette(modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        val light = Color.White.copy(alpha = 0.96f)
        val shadow = Color.Black.copy(alpha = 0.15f)
        val centerX = size.width * 0.50f
        val headRadius = size.minDimension * 0.145f
        // Slightly larger, offset shadow drawn beneath the head and body.
        drawCircle(
            color = shadow,
            radius = headRadius * 1.04f,
            center = Offset(centerX, size.height * 0.35f + size.minDimension * 0.012f)
        )
        // The light head is drawn after the shadow, so it covers all of the shadow except a thin
        // lower rim; the shadow's centre sits 1.2% of minDimension lower and its radius is 4%
        // larger.
        drawCircle(
            color = light,
            radius = headRadius,
            center = Offset(centerX, size.height * 0.35f)
        )

        // Shoulders: two cubic curves run from the lower left up to a peak at centerX and 0.565 of
        // the height, then down to the mirrored point on the right. close() joins the two bottom
        // corners with a straight edge.
        val darkPath = Path().apply {
            moveTo(size.width * 0.185f, size.height * 0.835f)
            cubicTo(
                size.width * 0.205f,
                size.height * 0.655f,
                size.width * 0.330f,
                size.height * 0.565f,
                centerX,
                size.height * 0.565f
            )
            cubicTo(
                size.width * 0.670f,
                size.height * 0.565f,
                size.width * 0.795f,
                size.height * 0.655f,
                size.width * 0.815f,
                size.height * 0.835f
            )
            close()
        }
        drawPath(darkPath, shadow)

        // The same outline, drawn slightly narrower and higher (peak at 0.555, base at 0.815
        // against 0.835). It is painted after the shadow path, so a thin dark band shows below and
        // beside it.
        val lightPath = Path().apply {
            moveTo(size.width * 0.195f, size.height * 0.815f)
            cubicTo(
                size.width * 0.215f,
                size.height * 0.645f,
                size.width * 0.335f,
                size.height * 0.555f,
                centerX,
                size.height * 0.555f
            )
            cubicTo(
                size.width * 0.665f,
                size.height * 0.555f,
                size.width * 0.785f,
                size.height * 0.645f,
                size.width * 0.805f,
                size.height * 0.815f
            )
            close()
        }
        drawPath(lightPath, light)
    }
}

/**
 * Small 31 dp circular entry point on the home screen. Its focus is remembered under the fixed key
 * "home-profile", and the avatar shows a border only while the button is focused.
 */
@Composable
internal fun BelvaLinHomeProfileButton(
    profile: BelvaLinProfile,
    onClick: () -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .size(31.dp)
            .belvaLinRememberFocus("home-profile")
            .onFocusChanged { focused = it.isFocused }
            .clip(CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        BelvaLinProfileAvatar(
            profile = profile,
            modifier = Modifier.fillMaxSize(),
            showBorder = focused
        )
    }
}

/**
 * One card in the switcher grid: a 96 dp avatar, the name, and a CURRENT label when active. Only a
 * card that is given a requester gets the focusRequester modifier. Its focus key includes the
 * profile id, so each card is remembered separately.
 */
@Composable
private fun ProfileSwitcherCard(
    profile: BelvaLinProfile,
    active: Boolean,
    focusRequester: FocusRequester? = null,
    onClick: () -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .width(128.dp)
            .then(
                if (focusRequester != null) {
                    Modifier.focusRequester(focusRequester)
                } else {
                    Modifier
                }
            )
            .belvaLinRememberFocus("switch-profile:${profile.id}", focusRequester)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(vertical = 5.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // While the card is focused, the 4 dp padding shows as a primaryText-coloured ring around
        // the avatar; an active card's avatar also gets its selected border.
        Box(
            modifier = Modifier
                .size(96.dp)
                .clip(CircleShape)
                .background(if (focused) primaryText else Color.Transparent)
                .padding(4.dp),
            contentAlignment = Alignment.Center
        ) {
            BelvaLinProfileAvatar(
                profile = profile,
                modifier = Modifier.fillMaxSize(),
                showBorder = focused,
                selected = active
            )
        }

        Spacer(Modifier.height(7.dp))

        // A single line with an ellipsis, so a long name cannot widen the 128 dp card.
        Text(
            profile.name,
            modifier = Modifier.fillMaxWidth(),
            color = if (focused || active) primaryText else secondaryTextBright,
            fontSize = 13.sp,
            fontWeight = if (focused || active) FontWeight.SemiBold else FontWeight.Medium,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // Only the active card grows taller, by this spacer and label; rows use Alignment.Top, so
        // the other cards in the row stay aligned at the top.
        if (active) {
            Spacer(Modifier.height(3.dp))
            Text(
                "CURRENT",
                color = accentText,
                fontSize = 7.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.6.sp
            )
        }
    }
}

/**
 * Pill-shaped text button. Its focus key is built from the title, so two actions with the same
 * title share one key.
 */
@Composable
private fun ProfileSwitcherAction(
    title: String,
    onClick: () -> Unit
) {
    val shape = BelvaLinShapes.compact
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .height(31.dp)
            .belvaLinRememberFocus("profile-action:$title")
            .onFocusChanged { focused = it.isFocused }
            .clip(shape)
            .background(
                if (focused) {
                    // The focused state uses the shared focusBrush; the unfocused state builds a
                    // translucent glass gradient on each composition.
                    focusBrush
                } else {
                    Brush.linearGradient(
                        listOf(
                            glassSurfaceStartSoft.copy(alpha = 0.62f),
                            glassSurfaceEndSoft.copy(alpha = 0.48f)
                        )
                    )
                }
            )
            .border(1.dp, if (focused) focusBorder else glassBorderStrong, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            title,
            color = if (focused) focusText else quietText,
            fontSize = 9.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

@Composable
private fun BelvaLinProfileSwitcherOverlayFocusContent(
    profileState: BelvaLinProfileState,
    onSelectProfile: (String) -> Unit,
    onManageProfiles: () -> Unit,
    onDismiss: () -> Unit
) {
    // One requester is shared by the whole grid, and the takeIf below attaches it to at most one
    // card.
    val activeCardFocusRequester = remember { FocusRequester() }
    // Back closes the overlay through the same callback that cards call after a selection.
    BackHandler(onBack = onDismiss)
    // Keyed on the active id, so focus is requested again whenever the active profile changes
    // while the overlay is shown.
    LaunchedEffect(profileState.activeProfileId) {
        requestBelvaLinFocusAfterComposition(activeCardFocusRequester, 2)
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(homeBackgroundBrush)
    ) {
        // A second full-size layer with no content, which paints the ambient brush over the base
        // background.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(homeAmbientPrimaryBrush)
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 54.dp, vertical = 26.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            BelvaLinWordmark()
            Spacer(Modifier.height(11.dp))
            Text(
                "Who's watching?",
                color = primaryText,
                fontSize = 30.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(5.dp))
            Text(
                "Choose a local BelvaLin profile",
                color = secondaryTextBright,
                fontSize = 12.sp
            )
            Spacer(Modifier.height(22.dp))

            Column(
                modifier = Modifier
                    .belvaLinGlassSurface()
                    .padding(horizontal = 24.dp, vertical = 20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // chunked(4) splits the list into rows of up to four: seven profiles give rows of
                // 4 and 3, and an empty list leaves an empty glass panel.
                profileState.profiles.chunked(4).forEach { row ->
                    Row(
                        modifier = Modifier,
                        horizontalArrangement = Arrangement.spacedBy(20.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        row.forEach { profile ->
                            val active = profile.id == profileState.activeProfileId
                            ProfileSwitcherCard(
                                profile = profile,
                                active = active,
                                // Initial focus goes to the active profile, or the first one if none is active.
                                focusRequester = activeCardFocusRequester.takeIf {
                                    // The fallback to the first profile applies only when
                                    // activeProfileId is null. If the id is set but matches no
                                    // profile, no card gets the requester.
                                    profile.id == (profileState.activeProfileId ?: profileState.profiles.firstOrNull()?.id)
                                },
                                onClick = {
                                    onSelectProfile(profile.id)
                                    onDismiss()
                                }
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.height(18.dp))
            // Unlike a card click, this action calls only onManageProfiles and not onDismiss.
            ProfileSwitcherAction(
                title = "Manage Profiles",
                onClick = onManageProfiles
            )
        }
    }
}

/**
 * Entry point that places the switcher content inside the focus region named "profile-switcher",
 * so every remembered focus key of the cards and the action is set up within it.
 */
@Composable
internal fun BelvaLinProfileSwitcherOverlay(
    profileState: BelvaLinProfileState,
    onSelectProfile: (String) -> Unit,
    onManageProfiles: () -> Unit,
    onDismiss: () -> Unit
) {
    BelvaLinFocusRegion("profile-switcher", true) {
        BelvaLinProfileSwitcherOverlayFocusContent(
            profileState = profileState,
            onSelectProfile = onSelectProfile,
            onManageProfiles = onManageProfiles,
            onDismiss = onDismiss
        )
    }
}
