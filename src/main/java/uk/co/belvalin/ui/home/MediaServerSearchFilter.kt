package uk.co.belvalin.ui.home

/**
 * Narrows search results to one kind of item, or ALL.
 */
private enum class MediaServerSearchFilter { ALL, MOVIES, SHOWS, VIDEOS }
