/*
 * Keeps one pending reminder id, set by request, read from requestedId and cleared by consume.
 */
package uk.co.belvalin.reminders

import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

object BelvaLinReminderNavigation {
    const val OPEN_ACTION = "uk.co.belvalin.OPEN_PROGRAMME_REMINDER"

    private val requested = MutableStateFlow<String?>(null)
    val requestedId = requested.asStateFlow()

    fun request(id: String?) {
        // Only ids in canonical UUID form are accepted
        val valid = id?.runCatching { UUID.fromString(this).toString() == this }?.getOrDefault(false) == true
        if (valid) requested.value = id
    }

    fun consume(id: String) {
        // Matching first keeps a newer request from being cleared.
        requested.compareAndSet(id, null)
    }
}
