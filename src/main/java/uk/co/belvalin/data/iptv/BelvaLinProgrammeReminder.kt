/*
 * Holds one reminder, checks it against a stream, a programme or the current time, and can rebuild
 * the programme from its stored fields.
 */
package uk.co.belvalin.data.iptv

/** A user reminder for a specific live-TV programme in one source and profile. */
data class BelvaLinProgrammeReminder(
    val id: String,
    val sourceKey: String,
    val profileId: String?,
    val channelId: String,
    val channelName: String,
    val categoryId: String,
    val title: String,
    val description: String,
    val startEpochSeconds: Long,
    val endEpochSeconds: Long,
    val notified: Boolean = false,
) {
    /**
     * A reminder is identified by channel id plus start second, so a programme whose start time
     * moves no longer matches.
     */
    fun matches(stream: XtreamStream, programme: XtreamEpgProgramme): Boolean =
        channelId == stream.id && startEpochSeconds == programme.startEpochSeconds

    /**
     * The range is half-open: with start 100 and end 160, the reminder is due for 100 through 159
     * but not at 160.
     */
    fun isDue(nowSeconds: Long): Boolean =
        nowSeconds in startEpochSeconds until endEpochSeconds

    /**
     * At the exact start second a reminder is due, not upcoming.
     */
    fun isUpcoming(nowSeconds: Long): Boolean =
        startEpochSeconds > nowSeconds

    fun programme(): XtreamEpgProgramme =
        XtreamEpgProgramme(title, description, startEpochSeconds, endEpochSeconds)
}
