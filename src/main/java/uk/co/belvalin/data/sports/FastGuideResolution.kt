package uk.co.belvalin.data.sports

import uk.co.belvalin.data.iptv.XtreamEpgProgramme
import uk.co.belvalin.data.iptv.XtreamStream
import uk.co.belvalin.data.sports.SportsChannelResolver.Availability
import uk.co.belvalin.data.sports.SportsChannelResolver.ChannelMatch
import uk.co.belvalin.data.sports.SportsChannelResolver.MatchPassResult
import uk.co.belvalin.data.sports.SportsChannelResolver.Resolution
import uk.co.belvalin.data.sports.SportsChannelResolver.ScanStage
import uk.co.belvalin.data.sports.SportsFixtureRepository.SportsFixture

// Builds the callback that publishes a resolution once the targeted guide data has arrived.
internal fun SportsChannelResolver.resolveFastGuide(
    targetedStreams: List<XtreamStream>,
    fixture: SportsFixture,
    streams: List<XtreamStream>,
    onProgress: suspend (Resolution) -> Unit,
    localMatches: List<ChannelMatch>,
    cachedMatch: MatchPassResult,
    scanStartedNanos: Long
): suspend (Map<String, List<XtreamEpgProgramme>>, Int, Int) -> Unit =
    { targetedGuideResults, scannedStreamCount, _ ->
        val targetedResult = matchStreamsToFixture(targetedStreams, targetedGuideResults, fixture)
        val targetedMatches = expandEquivalentGuideMatches(targetedResult.matches, streams)
        val mergedMatches = mergeMatches(localMatches, targetedMatches)
        onProgress(
            Resolution(
                fixture = fixture,
                matches = mergedMatches,
                scannedChannels = scannedStreamCount,
                epgChannels = cachedMatch.channelsWithGuideCount +
                    targetedResult.channelsWithGuideCount,
                availability = Availability.READY,
                loadedAtMillis = System.currentTimeMillis(),
                durationMs = elapsedMillis(scanStartedNanos),
                scanStage = ScanStage.TARGETED,
                targetedChannels = targetedStreams.size
            )
        )
    }
