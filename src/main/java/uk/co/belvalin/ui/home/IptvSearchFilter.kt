/*
 * The search scopes: everything, or only live TV, movies or series.
 */
package uk.co.belvalin.ui.home

internal enum class IptvSearchFilter { ALL, LIVE_TV, MOVIES, SERIES }
