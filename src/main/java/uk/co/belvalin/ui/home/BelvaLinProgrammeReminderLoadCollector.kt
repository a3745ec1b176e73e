package uk.co.belvalin.ui.home

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.flow.FlowCollector
import uk.co.belvalin.data.iptv.BelvaLinProgrammeReminder

/** Publishes each emitted reminder list as a new load state. */
private class BelvaLinProgrammeReminderLoadCollector(
    private val scope: ProduceStateScope<ProgrammeReminderLoad?>,
) : FlowCollector<List<BelvaLinProgrammeReminder>> {
    /**
     * Each emission is wrapped in a new ProgrammeReminderLoad, so an empty list still reads as
     * loaded rather than null.
     */
    override suspend fun emit(value: List<BelvaLinProgrammeReminder>) {
        scope.value = ProgrammeReminderLoad(value)
    }
}
