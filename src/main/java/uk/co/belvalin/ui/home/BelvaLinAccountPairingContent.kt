/*
 * Shows a pairing panel on the TV that lets a phone supply account details by scanning a QR code.
 * A single LaunchedEffect creates a session for the target and polls it. When a payload arrives,
 * the effect passes it to onCredentialsReceived and acknowledges the outcome back to the session.
 * After a success it calls onCompleted. All progress lives in remembered state that only this
 * effect writes; the layout reads that state to choose between a spinner, the QR code and grouped
 * code, the status line, the error text and a retry button. The QR bitmap is drawn locally by
 * generateBelvaLinPairingQr.
 */
package uk.co.belvalin.ui.home

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import kotlinx.coroutines.delay
import uk.co.belvalin.data.pairing.BelvaLinPairingClient
import uk.co.belvalin.data.pairing.BelvaLinPairingPayload
import uk.co.belvalin.data.pairing.BelvaLinPairingPollResult
import uk.co.belvalin.data.pairing.BelvaLinPairingSession
import uk.co.belvalin.data.pairing.BelvaLinPairingTarget

/**
 * Drives one pairing attempt per retryToken value. onCredentialsReceived must return a success
 * message or a failure; its exception message becomes the on-screen error and is sent back through
 * acknowledge. onCompleted runs at most once per session, about 650 ms after success.
 */
@Composable
internal fun BelvaLinInlinePairingPanel(
    target: BelvaLinPairingTarget,
    onCredentialsReceived: suspend (BelvaLinPairingPayload) -> Result<String>,
    onCompleted: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only its change matters: it is a LaunchedEffect key, so each button press cancels the
    // running poll and starts a new session.
    var retryToken by remember { mutableIntStateOf(0) }
    var session by remember { mutableStateOf<BelvaLinPairingSession?>(null) }
    // Starts true so the first frame shows the spinner rather than "QR unavailable" before the
    // effect runs.
    var creating by remember { mutableStateOf(true) }
    var processing by remember { mutableStateOf(false) }
    var completed by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("Creating secure QR code…") }
    var error by remember { mutableStateOf<String?>(null) }

    // Bumping retryToken restarts the whole pairing flow with a fresh session.
    LaunchedEffect(retryToken, target) {
        // Remembered state outlives the previous effect run, so everything is reset here before a
        // new session is requested; otherwise an old error or completed flag would leak into the
        // new attempt.
        session = null
        creating = true
        processing = false
        completed = false
        error = null
        status = "Creating secure QR code…"

        val created = BelvaLinPairingClient.createSession(target)
        // The return inside this inline lambda ends the whole effect, so no polling happens when
        // creation fails; session stays null, which the layout shows as "QR unavailable" with a
        // "Try again" button.
        created.onFailure { throwable ->
            creating = false
            error = throwable.message ?: "BelvaLin could not create a pairing code."
            status = "Pairing service unavailable"
            return@LaunchedEffect
        }

        // Cannot throw here, because the failure case has already returned above.
        val activeSession = created.getOrThrow()
        session = activeSession
        creating = false
        status = "Waiting for your phone…"

        // Expiry is checked against the wall clock before every wait. The loop actually ends
        // through the returns on expiry or success, because completed is set just before
        // returning.
        while (!completed) {
            if (System.currentTimeMillis() >= activeSession.expiresAtMs) {
                error = "This QR code has expired."
                status = "QR code expired"
                return@LaunchedEffect
            }

            // Normal poll interval is 1.75 s; after a failed poll the extra 2.5 s below makes the
            // next attempt about 4.25 s later.
            delay(1_750)
            val polled = BelvaLinPairingClient.poll(activeSession, target)
            // Network or service failures are shown but do not end the session; polling continues
            // until expiry.
            if (polled.isFailure) {
                error = polled.exceptionOrNull()?.message ?: "BelvaLin could not check the pairing session."
                status = "Pairing connection interrupted"
                delay(2_500)
                continue
            }

            when (val result = polled.getOrThrow()) {
                BelvaLinPairingPollResult.Waiting -> {
                    if (!processing) status = "Waiting for your phone…"
                }

                // Only the status changes; polling continues until a payload or expiry arrives.
                BelvaLinPairingPollResult.Connected -> {
                    status = "Account connected"
                }

                is BelvaLinPairingPollResult.Expired -> {
                    error = result.message
                    status = "QR code expired"
                    return@LaunchedEffect
                }

                is BelvaLinPairingPollResult.RemoteError -> {
                    // Keeps polling on the same session, so the phone can correct and resend its
                    // details.
                    processing = false
                    error = result.message
                    status = "Check the details on your phone"
                }

                is BelvaLinPairingPollResult.Payload -> {
                    if (!processing) {
                        processing = true
                        error = null
                        status = "Details received. Connecting…"

                        // Polling is suspended while this handler runs, so no second payload is
                        // read until it returns.
                        val completion = onCredentialsReceived(result.payload)
                        if (completion.isSuccess) {
                            val message = completion.getOrThrow()
                            // The phone is told of success before the UI is marked completed,
                            // using the handler's message as the acknowledgement text.
                            BelvaLinPairingClient.acknowledge(activeSession, success = true, message = message)
                            completed = true
                            status = "Connected successfully"
                            // Pause so the green "Connected successfully" status is visible before
                            // the caller moves away.
                            delay(650)
                            onCompleted(message)
                            return@LaunchedEffect
                        } else {
                            val message = completion.exceptionOrNull()?.message
                                ?: "BelvaLin could not connect using those details."
                            // After a failed connection the session stays open, processing is
                            // cleared and the loop polls again, so a new payload from the phone is
                            // handled.
                            BelvaLinPairingClient.acknowledge(activeSession, success = false, message = message)
                            processing = false
                            error = message
                            status = "Connection failed"
                        }
                    }
                }
            }
        }
    }

    Box(
        modifier = modifier
            .clip(BelvaLinShapes.compact)
            .background(Brush.linearGradient(listOf(glassSurfaceStartSoft, glassSurfaceEndSoft)))
            .border(1.dp, glassBorderSoft, BelvaLinShapes.compact)
            .padding(horizontal = 12.dp, vertical = 11.dp),
    ) {
        BelvaLinFitContent(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "Use your phone",
                color = primaryText,
                fontSize = 10.5.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(3.dp))
            Text(
                text = if (target == BelvaLinPairingTarget.IPTV) {
                    "Scan to add your IPTV account"
                } else {
                    "Scan to connect Jellyfin or Emby"
                },
                color = secondaryText,
                fontSize = 8.5.sp,
            )

            Spacer(Modifier.height(9.dp))

            // Shown only while createSession is in flight.
            if (creating) {
                Box(
                    modifier = Modifier
                        .size(142.dp)
                        .clip(BelvaLinShapes.compact)
                        .background(BelvaLinThemedColor(0x18283F52L)),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        color = accentText,
                        strokeWidth = 1.8.dp,
                    )
                }
            } else {
                // A null session once creation has finished means creation failed, so the fallback
                // box after the Elvis operator is drawn instead.
                session?.let { activeSession ->
                    val qrBitmap = remember(activeSession.qrUrl) {
                        generateBelvaLinPairingQr(activeSession.qrUrl, 480)
                    }

                    Box(
                        modifier = Modifier
                            .size(142.dp)
                            .clip(BelvaLinShapes.compact)
                            .background(Color.White)
                            .padding(5.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // If encoding failed, the white frame is left empty.
                        qrBitmap?.let {
                            Image(
                                bitmap = it.asImageBitmap(),
                                contentDescription = "BelvaLin account pairing QR code",
                                modifier = Modifier.size(132.dp),
                            )
                        }
                    }

                    Spacer(Modifier.height(7.dp))
                    // Groups the code for reading aloud, e.g. "ABCD1234" becomes "ABCD  1234"; a
                    // trailing group can be shorter than four.
                    Text(
                        text = activeSession.code.chunked(4).joinToString("  "),
                        color = primaryText,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.6.sp,
                    )
                } ?: Box(
                    modifier = Modifier
                        .size(142.dp)
                        .clip(BelvaLinShapes.compact)
                        .background(BelvaLinThemedColor(0x18283F52L)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "QR unavailable",
                        color = secondaryText,
                        fontSize = 9.sp,
                    )
                }
            }

            Spacer(Modifier.height(7.dp))
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (processing) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(11.dp),
                        color = accentText,
                        strokeWidth = 1.2.dp,
                    )
                    Spacer(Modifier.width(6.dp))
                }
                Text(
                    text = status,
                    color = if (completed) BelvaLinThemedColor(0xFF63E69AL) else accentText,
                    fontSize = 8.5.sp,
                    fontWeight = FontWeight.Medium,
                )
            }

            error?.let {
                Spacer(Modifier.height(5.dp))
                Text(
                    text = it,
                    color = BelvaLinThemedColor(0xFFE598A0L),
                    fontSize = 8.sp,
                )
            }

            // Hidden while a payload is being handled or after success. While creating, error is
            // null and the button stays hidden. After a creation failure, session is null and the
            // label is "Try again". While waiting or after expiry, the label is "New code".
            if (!processing && !completed && (!creating || error != null)) {
                Spacer(Modifier.height(7.dp))
                PairingButton(
                    text = if (session == null) "Try again" else "New code",
                    onClick = { retryToken += 1 },
                )
            }

            Spacer(Modifier.height(7.dp))
            // The address the QR code opens, for typing the code in by hand.
            Text(
                text = BelvaLinPairingClient.CONNECT_URL.substringAfter("://").trimEnd('/'),
                color = tertiaryText,
                fontSize = 7.8.sp,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = "Encrypted • expires automatically",
                color = tertiaryText,
                fontSize = 7.5.sp,
            )
        }
    }
}

/**
 * Draws a focusable, clickable pill whose gradient and border switch when it has focus and is
 * enabled. When disabled it ignores clicks and greys its text.
 */
@Composable
private fun PairingButton(
    text: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Local focus flag fed by onFocusChanged; it only affects drawing, not behaviour.
    var focused by remember { mutableStateOf(false) }
    val shape = BelvaLinShapes.compact
    // The focus key is built from the label, so "Try again" and "New code" use different keys.
    val focusModifier = Modifier.height(29.dp).belvaLinRememberFocus(
        key = "pairing:$text",
        enabled = enabled,
    )
    Box(
        modifier = focusModifier
            .onFocusChanged { focused = it.isFocused }
            .clip(shape)
            .background(
                if (focused && enabled) {
                    Brush.linearGradient(listOf(glassFocusedStart, glassFocusedEnd))
                } else {
                    Brush.linearGradient(listOf(glassSurfaceStart, glassSurfaceEnd))
                },
            )
            .border(1.dp, if (focused && enabled) focusBorder else glassBorder, shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 11.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = if (enabled) primaryText else tertiaryText,
            fontSize = 9.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Encodes text as a size by size QR code with a one-module quiet zone. Any exception from encoding
 * or bitmap creation is caught and turned into null.
 */
private fun generateBelvaLinPairingQr(text: String, size: Int): Bitmap? = runCatching {
    val matrix = MultiFormatWriter().encode(
        text,
        BarcodeFormat.QR_CODE,
        size,
        size,
        mapOf(EncodeHintType.MARGIN to 1),
    )
    // One ARGB int per pixel in row-major order; for size 480 that is 230,400 entries.
    val pixels = IntArray(size * size)
    for (y in 0 until size) {
        val offset = y * size
        for (x in 0 until size) {
            // BitMatrix is indexed column first, so pixel (x, y) lands at y * size + x; set
            // modules become black and the rest white.
            pixels[offset + x] = if (matrix[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE
        }
    }
    // The stride equals the width because the pixel array has no row padding.
    Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply {
        setPixels(pixels, 0, size, 0, 0, size, size)
    }
}.getOrNull()
