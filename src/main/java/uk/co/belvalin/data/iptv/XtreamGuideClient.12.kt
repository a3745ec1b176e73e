package uk.co.belvalin.data.iptv

// Nested holder types that group programme guide data by stream or channel id.
internal class XtreamGuideClient {
    /**
     * Stream ids that returned data are tracked apart from the map, so a successful empty guide
     * differs from a failed request.
     */
    private data class ShortEpgBatchResult(
        val programmesByStreamId: Map<String, List<XtreamEpgProgramme>>,
        val successfulStreamIds: Set<String>
    )

    /**
     * Display keys map to channel ids for looking up programmes by channel.
     */
    internal data class XmlTvSnapshot(
        val programmesByChannelId: Map<String, List<XtreamEpgProgramme>>,
        val channelIdByDisplayKey: Map<String, String>
    )
}
