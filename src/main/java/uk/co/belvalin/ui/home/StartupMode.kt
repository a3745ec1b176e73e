package uk.co.belvalin.ui.home

/** How the app chooses its startup mode. */
enum class StartupMode { CHOOSE, IPTV, MEDIA_SERVER }
