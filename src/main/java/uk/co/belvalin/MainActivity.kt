/*
 * Hosts the whole Compose UI in one activity and turns launch or re-delivered intents into
 * navigation requests. A fresh start and every onNewIntent pass the intent to handleNavigation,
 * which either sets a reminder request or raises the recordings flag that the UI reads. Activity
 * start and stop are reported to BelvaLinAppPlaybackLifecycle.
 */
package uk.co.belvalin

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import uk.co.belvalin.diagnostics.BelvaLinPerformanceDiagnostics
import uk.co.belvalin.recordings.BelvaLinRecordingNavigation
import uk.co.belvalin.reminders.BelvaLinReminderNavigation
import uk.co.belvalin.ui.home.BelvaLinAppPlaybackLifecycle

/**
 * The app's one activity: BelvaLinApp draws every screen. Notification intents ask it to open a
 * programme reminder or the recordings screen.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity (rotation, process restore) has already handled its launch intent.
        if (savedInstanceState == null) {
            BelvaLinPerformanceDiagnostics.markProcessStarted()
            handleNavigation(intent)
        }
        setContent { BelvaLinApp() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so a later getIntent call returns this one rather than the
        // launch intent.
        setIntent(intent)
        handleNavigation(intent)
    }

    override fun onStart() {
        super.onStart()
        BelvaLinAppPlaybackLifecycle.onActivityStarted()
    }

    override fun onStop() {
        BelvaLinAppPlaybackLifecycle.onActivityStopped()
        super.onStop()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        BelvaLinPerformanceDiagnostics.recordMemoryTrim(level)
    }

    private fun handleNavigation(intent: Intent?) {
        // A null intent or any other action changes nothing; for a reminder the data URI's
        // scheme-specific part is passed, or null when the intent has no data.
        when (intent?.action) {
            BelvaLinReminderNavigation.OPEN_ACTION ->
                BelvaLinReminderNavigation.request(intent.data?.schemeSpecificPart)
            BelvaLinRecordingNavigation.OPEN_ACTION -> BelvaLinRecordingNavigation.requested.value = true
        }
    }
}
