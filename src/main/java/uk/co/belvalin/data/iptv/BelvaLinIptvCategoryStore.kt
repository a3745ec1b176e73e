/*
 * Keeps a per-account, per-section category layout in a private SharedPreferences file. The layout
 * has three parts: a set of hidden ids, a set of pinned ids and an ordered id list. Each key
 * starts with a SHA-256 hash of the account plus the lowercased section name, so each account and
 * section pair is stored separately. The load method reads all three parts back, and every other
 * public method writes or removes only its own keys through apply(). Order is joined into one
 * string because a string set cannot keep order.
 */
package uk.co.belvalin.data.iptv

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest

class BelvaLinIptvCategoryStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE,
    )

    fun load(
        session: XtreamSession,
        section: BelvaLinIptvCategorySection,
    ): BelvaLinIptvCategoryPreferences {
        // Parsing the order trims each id, drops blanks and keeps only the first copy of each id,
        // so a stored a, b, (blank), a becomes [a, b].
        val prefix = preferencePrefix(session, section)
        return BelvaLinIptvCategoryPreferences(
            hiddenIds = preferences.getStringSet("${prefix}_hidden", emptySet()).orEmpty().toSet(),
            pinnedIds = preferences.getStringSet("${prefix}_pinned", emptySet()).orEmpty().toSet(),
            orderedIds = preferences.getString("${prefix}_order", null)
                ?.split(ORDER_SEPARATOR)
                ?.map(String::trim)
                ?.filter(String::isNotBlank)
                ?.distinct()
                .orEmpty(),
        )
    }

    fun saveHidden(
        session: XtreamSession,
        section: BelvaLinIptvCategorySection,
        hiddenIds: Set<String>,
    ) {
        preferences.edit()
            .putStringSet("${preferencePrefix(session, section)}_hidden", hiddenIds.toSet())
            .apply()
    }

    fun savePinned(
        session: XtreamSession,
        section: BelvaLinIptvCategorySection,
        pinnedIds: Set<String>,
    ) {
        preferences.edit()
            .putStringSet("${preferencePrefix(session, section)}_pinned", pinnedIds.toSet())
            .apply()
    }

    fun saveOrder(
        session: XtreamSession,
        section: BelvaLinIptvCategorySection,
        orderedIds: List<String>,
    ) {
        preferences.edit()
            .putString(
                "${preferencePrefix(session, section)}_order",
                orderedIds.filter(String::isNotBlank).distinct().joinToString(ORDER_SEPARATOR),
            )
            .apply()
    }

    /**
     * Removing the key makes load return an empty hidden set, so no category is filtered out.
     */
    fun showAll(session: XtreamSession, section: BelvaLinIptvCategorySection) {
        preferences.edit()
            .remove("${preferencePrefix(session, section)}_hidden")
            .apply()
    }

    fun hideAll(
        session: XtreamSession,
        section: BelvaLinIptvCategorySection,
        categoryIds: Collection<String>,
    ) {
        // The hidden set is replaced rather than merged, so a hidden id that is missing from
        // categoryIds becomes visible again.
        val hidden = categoryIds.asSequence()
            .map(String::trim)
            .filter(String::isNotBlank)
            .toSet()
        preferences.edit()
            .putStringSet("${preferencePrefix(session, section)}_hidden", hidden)
            .apply()
    }

    fun restoreProviderOrder(
        session: XtreamSession,
        section: BelvaLinIptvCategorySection,
    ) {
        val prefix = preferencePrefix(session, section)
        // Pins are cleared along with the order, but the hidden set is kept.
        preferences.edit()
            .remove("${prefix}_order")
            .remove("${prefix}_pinned")
            .apply()
    }

    fun resetSection(
        session: XtreamSession,
        section: BelvaLinIptvCategorySection,
    ) {
        val prefix = preferencePrefix(session, section)
        preferences.edit()
            .remove("${prefix}_hidden")
            .remove("${prefix}_pinned")
            .remove("${prefix}_order")
            .apply()
    }

    private fun preferencePrefix(
        session: XtreamSession,
        section: BelvaLinIptvCategorySection,
    ): String {
        // For a section named LIVE this gives "<hash>_live", and the keys become
        // "<hash>_live_hidden", "<hash>_live_pinned" and "<hash>_live_order".
        val accountId = accountHash(session)
        return "${accountId}_${section.name.lowercase()}"
    }

    // Hex SHA-256 of the normalised server URL and username, so each account keeps its own layout.
    private fun accountHash(session: XtreamSession): String {
        val source = "${session.serverUrl.trim().trimEnd('/')}|${session.username.trim()}"
        return MessageDigest.getInstance("SHA-256")
            .digest(source.toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte.toInt().and(0xff)) }
    }

    private companion object {
        const val PREFERENCES_NAME = "belvalin_iptv_category_layout"
        /**
         * A control character is used so that ordinary ids do not contain it, and an id that did
         * contain it would be split apart on load.
         */
        const val ORDER_SEPARATOR = "\u001F"
    }
}
