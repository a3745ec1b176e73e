/*
 * Three states naming which kind of account, if any, is being edited.
 */
package uk.co.belvalin.ui.home

internal enum class AccountEditMode { NONE, IPTV, MEDIA_SERVER }
