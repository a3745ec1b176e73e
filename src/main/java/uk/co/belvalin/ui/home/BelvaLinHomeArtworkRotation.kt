package uk.co.belvalin.ui.home

/**
 * Remembers the artwork identity chosen per section so a later visit can see what was shown before.
 */
class BelvaLinHomeArtworkRotation {
    private var visit: Long? = null
    private val last = linkedMapOf<String, String>()
    private var previous: Map<String, String> = emptyMap()

    /** The identity last selected for [section] before visit [visitId] began. */
    fun previous(visitId: Long, section: String): String? {
        // The first call of a new visit snapshots last, so choices recorded during this visit do
        // not change what previous() reports until the next visit.
        if (visit == null || visitId != visit) {
            previous = last.toMap()
            visit = visitId
        }
        return previous[section]
    }

    /** Records [identity] for [section]; ignored unless [visitId] is the current visit. */
    fun selected(visitId: Long, section: String, identity: String?) {
        // selected() before any previous() call for that visit is dropped, because visit is only
        // advanced in previous().
        if (visit == null || visitId != visit || identity == null) return
        last[section] = identity
    }
}
