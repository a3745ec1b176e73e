/*
 * Three choices, time, mood and type, for the tonight menu.
 */
package uk.co.belvalin.ui.home

internal enum class TonightMenu { TIME, MOOD, TYPE }
