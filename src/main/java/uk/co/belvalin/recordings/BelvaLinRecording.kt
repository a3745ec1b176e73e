package uk.co.belvalin.recordings

data class BelvaLinRecording(
    val id: String,
    val sourceKey: String,
    val profileId: String?,
    val channelId: String,
    val channelName: String,
    val categoryId: String,
    val title: String,
    val startedSeconds: Long,
    val stopSeconds: Long,
    val state: String = RECORDING,
    val uri: String? = null,
    val bytes: Long = 0,
    val durationSeconds: Long = 0,
    val message: String? = null
) {
    /**
     * Both keys must match exactly, so a null profile only matches recordings saved with a null
     * profile.
     */
    fun isVisibleTo(source: String?, profile: String?) =
        sourceKey == source && profileId == profile

    companion object {
        const val RECORDING = "recording"
        const val SAVED = "saved"
        const val PARTIAL = "partial"
        const val FAILED = "failed"
        /**
         * Four hours, 14400 seconds.
         */
        const val MAX_DURATION_SECONDS = 4L * 60L * 60L
    }
}
