/*
 * Builds a profile from the editor's Compose fields, saves it through the store as the active
 * profile, and publishes the returned state. It then resets the editor to blank text, auto-connect
 * off, and connect-before-IPTV and local-LAN access on. The editor closes only after busy is
 * cleared.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.vpn.BelvaLinVpnProfile
import uk.co.belvalin.data.vpn.BelvaLinVpnProfileStore
import uk.co.belvalin.data.vpn.BelvaLinVpnStoredState

internal suspend fun saveVpnProfile(
    profileStore: BelvaLinVpnProfileStore,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    profileName: androidx.compose.runtime.MutableState<String>,
    importedConfig: androidx.compose.runtime.MutableState<String>,
    importedSource: androidx.compose.runtime.MutableState<String>,
    username: androidx.compose.runtime.MutableState<String>,
    password: androidx.compose.runtime.MutableState<String>,
    autoConnect: androidx.compose.runtime.MutableState<Boolean>,
    connectBeforeIptv: androidx.compose.runtime.MutableState<Boolean>,
    allowLocalLan: androidx.compose.runtime.MutableState<Boolean>,
    storedState: androidx.compose.runtime.MutableState<BelvaLinVpnStoredState>,
    feedback: androidx.compose.runtime.MutableState<String>,
    configUrl: androidx.compose.runtime.MutableState<String>,
    showProfileEditor: androidx.compose.runtime.MutableState<Boolean>
) {
    busy.value = true
    // Name and username are trimmed, but the password and config text are kept exactly as entered.
    // A blank source label becomes "Imported .ovpn".
    val profile = BelvaLinVpnProfile(
        name = profileName.value.trim(),
        ovpnConfig = importedConfig.value,
        sourceLabel = importedSource.value.ifBlank { "Imported .ovpn" },
        username = username.value.trim(),
        password = password.value,
        autoConnect = autoConnect.value,
        connectBeforeIptv = connectBeforeIptv.value,
        allowLocalLan = allowLocalLan.value
    )
    // With makeActive = true the new profile becomes the selected one. The store returns the whole
    // updated state, which replaces the displayed state.
    val updated = profileStore.saveProfile(profile, makeActive = true)
    storedState.value = updated
    feedback.value = "${profile.name} saved and selected as the active VPN profile."
    importedConfig.value = ""
    importedSource.value = ""
    profileName.value = ""
    configUrl.value = ""
    username.value = ""
    password.value = ""
    autoConnect.value = false
    connectBeforeIptv.value = true
    allowLocalLan.value = true
    busy.value = false
    showProfileEditor.value = false
}
