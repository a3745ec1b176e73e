/*
 * Pairs loaded programme reminders with an optional error message, which is null by default.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.BelvaLinProgrammeReminder

internal data class ProgrammeReminderLoad(
    val entries: List<BelvaLinProgrammeReminder>,
    val error: String? = null
)
