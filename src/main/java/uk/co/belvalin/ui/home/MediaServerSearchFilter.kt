/*
 * Lists the choices for narrowing media-server search results by kind.
 */
package uk.co.belvalin.ui.home

internal enum class MediaServerSearchFilter { ALL, MOVIES, SHOWS, VIDEOS }
