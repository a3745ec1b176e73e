/*
 * Names the two tabs of the player track menu: audio and subtitles.
 */
package uk.co.belvalin.ui.home

enum class MediaServerPlayerTrackMenuTab { AUDIO, SUBTITLES }
