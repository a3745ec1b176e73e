/*
 * Lists the pairing targets, each with the apiValue string it carries.
 */
package uk.co.belvalin.data.pairing

enum class BelvaLinPairingTarget(
    val apiValue: String,
) {
    IPTV("iptv"),
    MEDIA_SERVER("media_server"),
}
