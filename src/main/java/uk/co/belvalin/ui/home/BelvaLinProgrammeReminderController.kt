/*
 * Bundles a reminder list with its load flags and the actions the UI may call, and looks up the
 * reminder that matches a given stream and programme.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.BelvaLinProgrammeReminder
import uk.co.belvalin.data.iptv.XtreamEpgProgramme
import uk.co.belvalin.data.iptv.XtreamStream

internal class BelvaLinProgrammeReminderController(
    val entries: List<BelvaLinProgrammeReminder>,
    val ready: Boolean,
    val error: String?,
    val busy: Boolean,
    val retry: () -> Unit,
    val toggle: (XtreamStream, XtreamEpgProgramme) -> Unit,
    val remove: (BelvaLinProgrammeReminder) -> Unit,
    val watch: (BelvaLinProgrammeReminder) -> Unit,
) {
    fun find(
        stream: XtreamStream,
        programme: XtreamEpgProgramme,
    ): BelvaLinProgrammeReminder? {
        // Returns the first entry whose matches check passes, or null when none does or the list
        // is empty.
        return entries.firstOrNull { it.matches(stream, programme) }
    }
}
