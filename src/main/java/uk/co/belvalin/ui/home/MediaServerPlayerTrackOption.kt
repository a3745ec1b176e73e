/*
 * Describes one entry in the track menu: its track type, group, index, label and selection state.
 */
package uk.co.belvalin.ui.home

import androidx.media3.common.TrackGroup

data class MediaServerPlayerTrackOption(
  val trackType: Int,
  val mediaTrackGroup: TrackGroup?,
  val trackIndex: Int?,
  val label: String,
  val selected: Boolean,
  val isOff: Boolean = false,
)
