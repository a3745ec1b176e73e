/*
 * Builds the Sources page, where saved IPTV (Xtream) accounts and one media server connection are
 * managed. AccountsContent keeps all page state in remembered MutableState holders and loads saved
 * credentials and managed providers when it first runs. It then draws one of three pages, chosen
 * by editMode: the overview, the IPTV editor or the media server editor. The overview composables
 * receive plain values and callbacks. Those callbacks either write the holders or launch
 * coroutines in the page's scope, which talk to the credential stores and clients and report new
 * sessions upward through onIptvSessionChanged and onMediaServerSessionChanged. Busy markers such
 * as the switching account id and the connecting flags are set before each coroutine starts and
 * cleared when it ends; while they are set, the matching buttons are disabled or their clicks are
 * ignored.
 */
package uk.co.belvalin.ui.home

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.co.belvalin.data.iptv.MediaServerClient
import uk.co.belvalin.data.iptv.MediaServerCredentialStore
import uk.co.belvalin.data.iptv.MediaServerProviderType
import uk.co.belvalin.data.iptv.MediaServerSession
import uk.co.belvalin.data.iptv.PlexClientIdentifierStore
import uk.co.belvalin.data.iptv.StoredXtreamCredentials
import uk.co.belvalin.data.iptv.XtreamClient
import uk.co.belvalin.data.iptv.XtreamCredentialStore
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.pairing.BelvaLinPairingPayload
import uk.co.belvalin.data.pairing.BelvaLinPairingTarget
import uk.co.belvalin.deployment.BelvaLinDeployment
import uk.co.belvalin.deployment.BelvaLinIptvProvider

// State readers and writers used by the accounts screen, and the routines that reload
// saved IPTV accounts and activate one of them.
fun getSavedAccounts(state: MutableState<List<StoredXtreamCredentials>>): List<StoredXtreamCredentials> = state.value

fun getSelectedName(state: MutableState<String?>): String? = state.value

fun getSelectedServerUrl(state: MutableState<String>): String = state.value

private fun getConnectingAccountId(state: MutableState<String?>): String? = state.value

private fun getErrorMessage(state: MutableState<String?>): String? = state.value

private fun getEditMode(state: MutableState<AccountEditMode>): AccountEditMode = state.value

private fun getDraftName(state: MutableState<String>): String = state.value

fun getDraftServerUrl(state: MutableState<String>): String = state.value

fun getDraftUsername(state: MutableState<String>): String = state.value

fun getProviders(state: MutableState<List<BelvaLinIptvProvider>>): List<BelvaLinIptvProvider> = state.value

fun getDraftPassword(state: MutableState<String>): String = state.value

fun getDraftProviderId(state: MutableState<String>): String = state.value

fun getDraftProviderName(state: MutableState<String>): String = state.value

private fun getBusy(state: MutableState<Boolean>): Boolean = state.value

fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getStatusText(state: MutableState<String?>): String? = state.value

fun getProviderType(state: MutableState<MediaServerProviderType?>): MediaServerProviderType? = state.value

fun getProviderError(state: MutableState<String?>): String? = state.value

private fun getDialogVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setDialogVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getDeleteConfirmVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setDeleteConfirmVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getSearchText(state: MutableState<String>): String = state.value

fun getFilterText(state: MutableState<String>): String = state.value

private fun getPasswordVisible(state: MutableState<Boolean>): Boolean = state.value

fun setPasswordVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getFooterText(state: MutableState<String>): String = state.value

/**
 * A new list is assigned rather than changing the old one in place, because only an assignment
 * notifies readers. Under the default structural equality policy of mutableStateOf, a list equal
 * to the current one does not trigger recomposition.
 */
private fun setSavedAccounts(state: MutableState<List<StoredXtreamCredentials>>, value: List<StoredXtreamCredentials>) {
    state.value = value
}

/**
 * refreshSavedIptvAccounts uses this to write the holder the overview treats as the active account
 * id. Each row compares its credentials id with that value to decide whether it shows IN USE.
 */
private fun setDefaultAccountId(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * A non-null value here is the marker that an account switch is running. activateSavedIptvAccount
 * refuses to start while it is set, and both account cards pass actionsEnabled = false to every
 * row until it returns to null.
 */
private fun setConnectingAccountId(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * A non-null id has three effects: the IPTV editor title becomes "Edit IPTV account", the action
 * button reads "Save & use", and the LaunchedEffect in AccountsContent restarts and copies that
 * account's fields into the form.
 */
private fun setEditingId(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * Changing this id also restarts that LaunchedEffect, which copies the matching managed provider's
 * server URL into the form. AccountFormFields uses the same id to choose the provider card it
 * shows in panel builds.
 */
private fun setSelectedProviderId(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setFormError(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * editMode selects which page AccountsContent draws: NONE is the overview, IPTV is the account
 * form and MEDIA_SERVER is the server form.
 */
private fun setEditMode(state: MutableState<AccountEditMode>, value: AccountEditMode) {
    state.value = value
}

private fun setExtractedName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setExtractedServerUrl(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setExtractedUsername(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setExtractedPassword(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * While this flag is true, the IPTV action button is disabled and reads "Connecting…", repeat
 * clicks are ignored, and dismissEditor will not close the editor.
 */
private fun setFormBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Reloads the saved accounts; without a stored active id, the first saved account is used.
suspend fun refreshSavedIptvAccounts(
    store: XtreamCredentialStore,
    savedAccounts: MutableState<List<StoredXtreamCredentials>>,
    activeAccountId: MutableState<String?>
) {
    // The list is stored before the fallback on the next line runs. That way the fallback reads
    // the freshly loaded accounts and not the list from before the reload.
    setSavedAccounts(savedAccounts, store.loadAllCredentials())
    // A stored active id takes precedence over the fallback. Example: stored accounts a and b with
    // no active id give a; the same accounts with active id b give b; an empty store with no
    // active id gives null, so no row shows IN USE.
    val preferredAccountId = store.loadActiveAccountId() ?: getSavedAccounts(savedAccounts).firstOrNull()?.id
    setDefaultAccountId(activeAccountId, preferredAccountId)
}

suspend fun activateSavedIptvAccount(
    context: Context,
    panelIptv: Boolean,
    xtreamCredentialStore: XtreamCredentialStore,
    onIptvSessionChanged: (XtreamSession?) -> Unit,
    iptvSwitchingAccountId: MutableState<String?>,
    iptvAccountActionError: MutableState<String?>,
    savedIptvAccounts: MutableState<List<StoredXtreamCredentials>>,
    activeIptvAccountId: MutableState<String?>,
    feedbackMessage: MutableState<String?>,
    saved: StoredXtreamCredentials,
    successMessage: String
): Boolean {
    // A second activation that arrives while another is running returns false at once and is not
    // queued. The switching id acts both as this guard and as the row's "Connecting…" marker.
    if (getConnectingAccountId(iptvSwitchingAccountId) != null) return false
    // Once the id is set, every row's actions are turned off and this account's row shows that it
    // is connecting.
    setConnectingAccountId(iptvSwitchingAccountId, saved.id)
    // An error left over from an earlier attempt is cleared, so only the result of this attempt is
    // shown.
    setFormError(iptvAccountActionError, null)

    // The application context is passed rather than the caller's context. The result's serverUrl,
    // errorMessage, managedProviderId and managedProviderName are each read below, and each falls
    // back to the saved account's value where one is needed.
    val resolution = BelvaLinDeployment.resolveXtreamServer(
        context = context.applicationContext,
        savedServerUrl = saved.serverUrl,
        managedProviderId = saved.managedProviderId
    )
    val server = resolution.serverUrl?.takeIf(String::isNotBlank) ?: saved.serverUrl
    // The returned Result is checked rather than unwrapped right away. That way a failed login can
    // release the switching id and show a message before this function returns.
    val login = XtreamClient.authenticate(server, saved.username, saved.password)
    if (login.isFailure) {
        // The switching id is cleared before the message is set, so the rows become usable again
        // even though the switch failed.
        setConnectingAccountId(iptvSwitchingAccountId, null)
        // The message shown is chosen in this order: the resolution's error, then the login
        // exception's message, then the fixed fallback text.
        setFormError(
            iptvAccountActionError,
            resolution.errorMessage
                ?: login.exceptionOrNull()?.message
                ?: "BelvaLin could not connect to that IPTV account."
        )
        return false
    }

    // This cannot throw, because the failure case already returned above.
    val user = login.getOrThrow()
    // The save records the server that actually answered, along with the resolved provider fields
    // (each falling back to the saved one), under the account's own id with markUsed set. The
    // record the store returns, not the saved argument, supplies the session built below.
    val stored = xtreamCredentialStore.saveCredentials(
        serverUrl = server,
        username = saved.username,
        password = saved.password,
        displayName = saved.displayName,
        managedProviderId = resolution.managedProviderId ?: saved.managedProviderId,
        managedProviderName = resolution.managedProviderName ?: saved.managedProviderName,
        accountId = saved.id,
        markUsed = true
    )
    // The new session combines the stored record with the user returned by authenticate. It is
    // handed upward before the list is reloaded.
    onIptvSessionChanged(
        XtreamSession(
            serverUrl = stored.serverUrl,
            username = stored.username,
            password = stored.password,
            account = user,
            managedProviderId = stored.managedProviderId,
            managedProviderName = stored.managedProviderName
        )
    )
    // Both the list and the active id are reloaded from the store, so the rows show what the save
    // just wrote.
    refreshSavedIptvAccounts(xtreamCredentialStore, savedIptvAccounts, activeIptvAccountId)
    // This is cleared only after the reload, so the row keeps showing "Connecting…" until the
    // refreshed list is in place.
    setConnectingAccountId(iptvSwitchingAccountId, null)
    // The message set here appears under the overview, because AccountsContent draws
    // feedbackMessage below it.
    feedbackMessage.value = successMessage
    // True tells the caller that the session changed and the list was refreshed.
    return true
}

private fun resetIptvForm(
    editingId: MutableState<String?>,
    selectedProviderIdInput: MutableState<String?>,
    formError: MutableState<String?>,
    editMode: MutableState<AccountEditMode>,
) {
    // A null editing id makes this an add rather than an edit, which decides both the title and
    // the "Add & use" label.
    setEditingId(editingId, null)
    // With no provider id, the prefill effect in AccountsContent finds no provider to copy.
    setSelectedProviderId(selectedProviderIdInput, null)
    setFormError(formError, null)
    // Switching editMode to IPTV is what opens the form. It is set last, after the ids and error
    // have their new values.
    setEditMode(editMode, AccountEditMode.IPTV)
}

private fun prefillIptvProvider(
    editingId: MutableState<String?>,
    selectedProviderIdInput: MutableState<String?>,
    formError: MutableState<String?>,
    editMode: MutableState<AccountEditMode>,
    provider: BelvaLinIptvProvider,
    saved: StoredXtreamCredentials?,
) {
    // With saved credentials this edits that account, and without them it adds a new one for the
    // provider. Either way, the prefill effect copies the saved fields first and the provider's
    // server URL last, so the provider's URL wins.
    setEditingId(editingId, saved?.id)
    setSelectedProviderId(selectedProviderIdInput, provider.id)
    setFormError(formError, null)
    setEditMode(editMode, AccountEditMode.IPTV)
}

private fun prefillSavedXtream(
    editingId: MutableState<String?>,
    formError: MutableState<String?>,
    editMode: MutableState<AccountEditMode>,
    saved: StoredXtreamCredentials,
) {
    // The editing id alone makes the prefill effect copy this account's name, server, username and
    // password into the form.
    setEditingId(editingId, saved.id)
    setFormError(formError, null)
    setEditMode(editMode, AccountEditMode.IPTV)
}

/**
 * Returns at once; busy and error handling happen inside switchIptvAccount.
 */
private fun switchIptvAccountCallback(
    scope: CoroutineScope,
    panelIptv: Boolean,
    context: Context,
    xtreamCredentialStore: XtreamCredentialStore,
    onIptvSessionChanged: (XtreamSession?) -> Unit,
    iptvSwitchingAccountId: MutableState<String?>,
    iptvAccountActionError: MutableState<String?>,
    savedIptvAccounts: MutableState<List<StoredXtreamCredentials>>,
    activeIptvAccountId: MutableState<String?>,
    feedbackMessage: MutableState<String?>,
    credential: StoredXtreamCredentials,
) {
    // The coroutine belongs to the page's scope from rememberCoroutineScope, so it is cancelled
    // when AccountsContent leaves composition.
    scope.launch {
        // The arguments are passed by position, and several of them are MutableState<String?>.
        // Because of that, swapping two of them would still compile, so their order must follow
        // switchIptvAccount's parameter list.
        switchIptvAccount(
            credential, panelIptv, context, xtreamCredentialStore, onIptvSessionChanged,
            iptvSwitchingAccountId, iptvAccountActionError, savedIptvAccounts, activeIptvAccountId, feedbackMessage,
        )
    }
}

/**
 * Same shape as switchIptvAccountCallback, but context comes later in removeIptvAccount's
 * parameters, and so in this call.
 */
private fun removeIptvAccountCallback(
    scope: CoroutineScope,
    panelIptv: Boolean,
    xtreamCredentialStore: XtreamCredentialStore,
    onIptvSessionChanged: (XtreamSession?) -> Unit,
    activeIptvAccountId: MutableState<String?>,
    savedIptvAccounts: MutableState<List<StoredXtreamCredentials>>,
    context: Context,
    iptvSwitchingAccountId: MutableState<String?>,
    iptvAccountActionError: MutableState<String?>,
    feedbackMessage: MutableState<String?>,
    credential: StoredXtreamCredentials,
) {
    scope.launch {
        // This is also a positional call. The holders for the active id, switching id, error and
        // feedback message share a type, so their order must match removeIptvAccount exactly.
        removeIptvAccount(
            credential, panelIptv, xtreamCredentialStore, onIptvSessionChanged, activeIptvAccountId,
            savedIptvAccounts, context, iptvSwitchingAccountId, iptvAccountActionError, feedbackMessage,
        )
    }
}

private fun selectMediaServer(editMode: MutableState<AccountEditMode>) {
    // Only the mode changes here. The media server fields keep their current values, which
    // AccountsContent first seeded from the current session.
    setEditMode(editMode, AccountEditMode.MEDIA_SERVER)
}

private fun signOutMediaServerCallback(
    scope: CoroutineScope,
    mediaServerCredentialStore: MediaServerCredentialStore,
    onMediaServerSessionChanged: (MediaServerSession?) -> Unit,
    feedbackMessage: MutableState<String?>,
) {
    // Sign-out runs in the page scope. Its result reaches the home screen through
    // onMediaServerSessionChanged and the user through feedbackMessage.
    scope.launch { signOutMediaServer(mediaServerCredentialStore, onMediaServerSessionChanged, feedbackMessage) }
}

private fun dismissEditor(
    formBusy: MutableState<Boolean>,
    editingId: MutableState<String?>,
    editMode: MutableState<AccountEditMode>,
) {
    // While formBusy is true, the back action does nothing and the editor stays open until the
    // flag is cleared. Closing resets the editing id as well as the mode.
    if (!formBusy.value) {
        setEditingId(editingId, null)
        setEditMode(editMode, AccountEditMode.NONE)
    }
}

@Composable
private fun IptvPairingSection(
    xtreamCredentialStore: XtreamCredentialStore,
    onIptvSessionChanged: (XtreamSession?) -> Unit,
    savedIptvAccounts: MutableState<List<StoredXtreamCredentials>>,
    activeIptvAccountId: MutableState<String?>,
    feedbackMessage: MutableState<String?>,
    editMode: MutableState<AccountEditMode>,
) {
    // The IPTV target tells the shared pairing panel which kind of credentials it is collecting.
    val target = BelvaLinPairingTarget.IPTV
    // Rebuilt only when the store or callback changes; the savedIptvAccounts and
    // activeIptvAccountId holders are taken from the first composition that builds it.
    val submit: suspend (BelvaLinPairingPayload) -> Result<String> = remember(xtreamCredentialStore, onIptvSessionChanged) {
        { payload ->
            addIptvAccount(payload, xtreamCredentialStore, onIptvSessionChanged, savedIptvAccounts, activeIptvAccountId)
        }
    }
    // Keyed on nothing, so the same lambda is kept for the life of this composable. The account
    // is in, so the editor closes and the message is shown on the Sources page.
    val onCompleted = remember {
        { message: String ->
            feedbackMessage.value = message
            setEditMode(editMode, AccountEditMode.NONE)
        }
    }

    // Both lambdas are remembered, so the panel receives the same instances across recompositions
    // of this section.
    BelvaLinInlinePairingPanel(
        target = target,
        onCredentialsReceived = submit,
        onCompleted = onCompleted,
    )
}

@Composable
private fun AccountFormFields(
    panelIptv: Boolean,
    scope: CoroutineScope,
    xtreamCredentialStore: XtreamCredentialStore,
    onIptvSessionChanged: (XtreamSession?) -> Unit,
    extractedName: MutableState<String>,
    managedProviders: MutableState<List<BelvaLinIptvProvider>>,
    selectedProviderIdInput: MutableState<String?>,
    extractedServerUrl: MutableState<String>,
    extractedUsername: MutableState<String>,
    extractedPassword: MutableState<String>,
    formError: MutableState<String?>,
    formBusy: MutableState<Boolean>,
    editingId: MutableState<String?>,
    savedAccounts: MutableState<List<StoredXtreamCredentials>>,
    editMode: MutableState<AccountEditMode>,
    activeAccountId: MutableState<String?>,
    statusMessage: MutableState<String?>,
) {
    // Outside panel builds the user can name the account. In panel builds the managed provider
    // card takes the place of the name and server fields.
    if (!panelIptv) {
        TvLoginTextField(
            value = extractedName.value,
            onValueChange = { setExtractedName(extractedName, it) },
            label = "Account name (optional)",
        )
        Spacer(Modifier.height(8.dp))
    }

    // Managed providers show the selected provider instead of the name and server fields.
    if (panelIptv) {
        // If the selected id is null or does not match any provider in the list, the card shows
        // "Provider unavailable".
        val selectedProvider = managedProviders.value
            .firstOrNull { it.id == selectedProviderIdInput.value }
        Text(
            "IPTV provider",
            color = secondaryText,
            fontSize = 8.5.sp,
        )
        Spacer(Modifier.height(5.dp))
        // This card only displays the provider. The provider's server URL reaches
        // extractedServerUrl through the prefill effect, not through this card.
        ManagedProviderSelectedCard(selectedProvider?.name ?: "Provider unavailable")
        Spacer(Modifier.height(8.dp))
    }

    if (!panelIptv) {
        TvLoginTextField(
            value = extractedServerUrl.value,
            onValueChange = { setExtractedServerUrl(extractedServerUrl, it) },
            label = "Server URL",
        )
        Spacer(Modifier.height(8.dp))
    }

    // Username and password are asked for in both kinds of build.
    TvLoginTextField(
        value = extractedUsername.value,
        onValueChange = { setExtractedUsername(extractedUsername, it) },
        label = "Username",
    )
    Spacer(Modifier.height(8.dp))
    // finalField and password are passed to the shared text field. The field marked final is the
    // last one before the action button.
    TvLoginTextField(
        value = extractedPassword.value,
        onValueChange = { setExtractedPassword(extractedPassword, it) },
        label = "Password",
        password = true,
        finalField = true,
    )

    // Nothing is drawn when there is no error, so the spacing above the button only grows when a
    // message appears.
    formError.value?.let { message ->
        Spacer(Modifier.height(9.dp))
        Text(
            message,
            color = BelvaLinThemedColor(0xFFE598A0),
            fontSize = 10.sp,
        )
    }
    Spacer(Modifier.height(12.dp))
    // Busy takes precedence over editing. Example: a busy edit shows "Connecting…", an idle edit
    // shows "Save & use", and an idle add shows "Add & use".
    SettingsActionButton(
        label = when {
            formBusy.value -> "Connecting…"
            editingId.value != null -> "Save & use"
            else -> "Add & use"
        },
        enabled = !formBusy.value &&
            !extractedServerUrl.value.isBlank() &&
            !extractedUsername.value.isBlank() &&
            !extractedPassword.value.isBlank(),
        busy = formBusy.value,
        onClick = remember(scope, xtreamCredentialStore, onIptvSessionChanged) {
            {
                // The lambda is remembered and captures the state holders themselves, so the
                // .value reads here see the field contents as they are at click time. The busy
                // check is repeated inside the lambda so that a click arriving before
                // recomposition disables the button still cannot start a second connect.
                if (!formBusy.value) {
                    // The busy flag is set before the coroutine is launched, so a click that
                    // arrives before the coroutine starts is still rejected by the check above.
                    setFormBusy(formBusy, true)
                    setFormError(formError, null)
                    scope.launch {
                        // The holders are passed by name, so connectIptvAccount can read the form
                        // and write the connecting flag, the error, the lists and the edit mode
                        // once it finishes.
                        connectIptvAccount(
                            iptvServer = extractedServerUrl,
                            iptvUsername = extractedUsername,
                            iptvPassword = extractedPassword,
                            panelIptv = panelIptv,
                            xtreamCredentialStore = xtreamCredentialStore,
                            onIptvSessionChanged = onIptvSessionChanged,
                            selectedManagedProviderId = selectedProviderIdInput,
                            managedIptvProviders = managedProviders,
                            iptvAccountName = extractedName,
                            iptvEditingAccountId = editingId,
                            savedIptvAccounts = savedAccounts,
                            editMode = editMode,
                            iptvConnecting = formBusy,
                            activeIptvAccountId = activeAccountId,
                            feedbackMessage = statusMessage,
                            iptvError = formError,
                        )
                    }
                }
            }
        },
    )
}

private fun dismissMediaServerEditor(
    mediaServerBusy: MutableState<Boolean>,
    editMode: MutableState<AccountEditMode>,
) {
    // While a media server connect is running, the back action is ignored. Otherwise only the mode
    // is reset; the typed fields are kept.
    if (!mediaServerBusy.value) {
        setEditMode(editMode, AccountEditMode.NONE)
    }
}

@Composable
private fun MediaServerPairingContent(
    clientId: String,
    store: MediaServerCredentialStore,
    onConnected: (MediaServerSession?) -> Unit,
    messageState: MutableState<String?>,
    editModeState: MutableState<AccountEditMode>,
) {
    // The details from the phone are signed in through connectMediaServer, which saves the session
    // and passes it on.
    val onPaired: suspend (BelvaLinPairingPayload) -> Result<String> = remember(clientId, store, onConnected) {
        { payload ->
            connectMediaServer(payload, clientId, store, onConnected)
        }
    }
    // This lambda is keyed on nothing. It captures the two holders, which stay the same objects
    // because AccountsContent remembers them for the page's lifetime.
    val onMessage: (String) -> Unit = remember {
        { message ->
            messageState.value = message
            // After the message is stored, the editor closes and the overview shows it.
            editModeState.value = AccountEditMode.NONE
        }
    }
    // The arguments are positional: the target first, then the callback that receives the pairing
    // payload, then the completion callback.
    BelvaLinInlinePairingPanel(BelvaLinPairingTarget.MEDIA_SERVER, onPaired, onMessage)
}

@Composable
internal fun MediaServerLoginContent(
    session: MediaServerSession?,
    clientId: String,
    scope: CoroutineScope,
    store: MediaServerCredentialStore,
    onConnected: (MediaServerSession) -> Unit,
    providerState: MutableState<MediaServerProviderType>,
    connectingState: MutableState<Boolean>,
    serverAddressState: MutableState<String>,
    usernameState: MutableState<String>,
    passwordState: MutableState<String>,
    errorState: MutableState<String?>,
    plexCodeState: MutableState<String?>,
    plexUrlState: MutableState<String?>,
    hideServerAddressState: MutableState<Boolean>,
) {
    // The form is drawn from holders the caller passes in: three provider choices, then either
    // Plex linking or the address, username and password form with a Connect button.
    Text(
        text = "Provider",
        color = secondaryText,
        fontSize = 9.sp,
        fontWeight = FontWeight.Medium,
    )
    Spacer(Modifier.height(6.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
        // The arguments are label, selected, enabled and click handler. While Plex is selected,
        // all three choices stay enabled even if connectingState is true. With Jellyfin or Emby
        // selected, they are disabled during a connect.
        MediaServerProviderChoiceButton(
            "Jellyfin",
            providerState.value == MediaServerProviderType.JELLYFIN,
            providerState.value == MediaServerProviderType.PLEX || !connectingState.value,
            remember(session) {
                {
                    // The check is repeated at click time because the lambda is keyed only on
                    // session and may run before a recomposition disables the button.
                    if (!connectingState.value) {
                        providerState.value = MediaServerProviderType.JELLYFIN
                        // The fields are filled from the session only when that session is a
                        // Jellyfin one; otherwise they are set to empty strings. The password is
                        // cleared in every case and is never taken from the session.
                        val existing = session?.takeIf { it.provider == MediaServerProviderType.JELLYFIN }
                        serverAddressState.value = existing?.serverUrl.orEmpty()
                        usernameState.value = existing?.userName.orEmpty()
                        passwordState.value = ""
                        errorState.value = null
                    }
                }
            },
        )
        MediaServerProviderChoiceButton(
            "Emby",
            providerState.value == MediaServerProviderType.EMBY,
            providerState.value == MediaServerProviderType.PLEX || !connectingState.value,
            remember(session) {
                {
                    if (!connectingState.value) {
                        providerState.value = MediaServerProviderType.EMBY
                        // This follows the same rule as Jellyfin: the address and username come
                        // from the session only when it is an Emby session.
                        val existing = session?.takeIf { it.provider == MediaServerProviderType.EMBY }
                        serverAddressState.value = existing?.serverUrl.orEmpty()
                        usernameState.value = existing?.userName.orEmpty()
                        passwordState.value = ""
                        errorState.value = null
                    }
                }
            },
        )
        MediaServerProviderChoiceButton(
            "Plex",
            providerState.value == MediaServerProviderType.PLEX,
            providerState.value == MediaServerProviderType.PLEX || !connectingState.value,
            remember {
                {
                    // The Plex choice has no connecting guard. It clears all three fields because
                    // Plex does not use them.
                    providerState.value = MediaServerProviderType.PLEX
                    serverAddressState.value = ""
                    usernameState.value = ""
                    passwordState.value = ""
                    errorState.value = null
                }
            },
        )
    }
    Spacer(Modifier.height(10.dp))
    if (providerState.value == MediaServerProviderType.PLEX) {
        // Plex links through its own flow instead of the address/username/password form.
        PlexLinkContent(
            clientId,
            if (session != null && session.provider == MediaServerProviderType.PLEX) session else null,
            true,
            remember(scope, store, onConnected) {
                { linked: MediaServerSession ->
                    scope.launch {
                        // The session is saved before the flags are reset and onConnected is
                        // called, so the caller is notified only once the session has been stored.
                        store.saveSession(linked)
                        // The busy callback below writes to this same holder, so it is reset here
                        // once the link finishes.
                        connectingState.value = false
                        plexCodeState.value = null
                        plexUrlState.value = null
                        onConnected(linked)
                    }
                    // Without the explicit Unit, the lambda would return the Job from launch
                    // instead of matching the expected Unit-returning type.
                    Unit
                }
            },
            remember { { connecting: Boolean -> connectingState.value = connecting } },
        )
    } else {
        // The address field is hidden when the deployment supplies the server address. In that
        // case serverAddressState still holds the managed address, and the Connect button checks
        // it.
        if (!hideServerAddressState.value) {
            TvLoginTextField(
                serverAddressState.value,
                remember { { value: String -> serverAddressState.value = value } },
                "Server address",
            )
            Spacer(Modifier.height(8.dp))
        }
        TvLoginTextField(
            usernameState.value,
            remember { { value: String -> usernameState.value = value } },
            "Username",
        )
        Spacer(Modifier.height(8.dp))
        TvLoginTextField(
            passwordState.value,
            remember { { value: String -> passwordState.value = value } },
            "Password",
            true,
            true,
        )
        errorState.value?.let { error ->
            Spacer(Modifier.height(9.dp))
            Text(
                text = error,
                color = BelvaLinThemedColor(0xFFE598A0),
                fontSize = 10.sp,
            )
        }
        Spacer(Modifier.height(12.dp))
        // The password is not needed to enable Connect; only the address and username must be
        // non-blank.
        SettingsActionButton(
            if (connectingState.value) "Connecting\u2026" else "Connect",
            !connectingState.value &&
                serverAddressState.value.isNotBlank() &&
                usernameState.value.isNotBlank(),
            connectingState.value,
            remember(scope, clientId, store, onConnected) {
                {
                    // The connecting flag and the cleared error are set synchronously, before the
                    // coroutine starts, so the button is disabled on the next frame.
                    connectingState.value = true
                    errorState.value = null
                    scope.launch {
                        // runCatching catches a failure from authenticate's Result (through
                        // getOrThrow) and any exception from saveSession, and both end up in
                        // onFailure.
                        runCatching {
                            // The address and username are trimmed, but the password is sent
                            // exactly as typed. Example: "  host:8096 " is sent as "host:8096".
                            MediaServerClient.authenticate(
                                serverAddressState.value.trim(),
                                usernameState.value.trim(),
                                passwordState.value,
                                clientId,
                                providerState.value,
                            ).getOrThrow().also { store.saveSession(it) }
                        }.onSuccess { connected ->
                            plexCodeState.value = null
                            plexUrlState.value = null
                            // The Plex holders are cleared before onConnected is called, so a
                            // leftover Plex code is not shown next to the new session.
                            onConnected(connected)
                        }.onFailure { failure ->
                            errorState.value = failure.message ?: "Unable to connect."
                        }
                        // This runs after either outcome, so Connect is enabled again whether the
                        // attempt succeeded or failed.
                        connectingState.value = false
                    }
                    Unit
                }
            },
        )
    }
}

private fun onJellyfinSelected(
    currentSession: MediaServerSession?,
    setServerUrl: (String) -> Unit,
    setUsername: (String) -> Unit,
    setPassword: (String) -> Unit,
    setSaving: (Boolean) -> Unit,
    setProvider: (MediaServerProviderType) -> Unit,
    setError: (String?) -> Unit,
) {
    // Entered details are kept when the connected provider is selected again.
    if (currentSession?.provider != MediaServerProviderType.JELLYFIN) {
        // Example: with a connected Emby session, choosing Jellyfin empties the address, username
        // and password.
        setServerUrl("")
        setUsername("")
        setPassword("")
    }
    // The connecting flag is cleared on every choice, which also enables the buttons again for
    // non-Plex providers.
    setSaving(false)
    setProvider(MediaServerProviderType.JELLYFIN)
    setError(null)
}

private fun onEmbySelected(
    currentSession: MediaServerSession?,
    setServerUrl: (String) -> Unit,
    setUsername: (String) -> Unit,
    setPassword: (String) -> Unit,
    setSaving: (Boolean) -> Unit,
    setProvider: (MediaServerProviderType) -> Unit,
    setError: (String?) -> Unit,
) {
    // Only an Emby session keeps the typed fields when Emby is chosen again; any other session, or
    // none, empties them.
    if (currentSession?.provider != MediaServerProviderType.EMBY) {
        setServerUrl("")
        setUsername("")
        setPassword("")
    }
    setSaving(false)
    setProvider(MediaServerProviderType.EMBY)
    setError(null)
}

private fun onPlexSelected(
    setProvider: (MediaServerProviderType) -> Unit,
    setServerUrl: (String) -> Unit,
    setUsername: (String) -> Unit,
    setPassword: (String) -> Unit,
    setError: (String?) -> Unit,
) {
    // Choosing Plex always empties all three fields, whatever the current session is.
    setProvider(MediaServerProviderType.PLEX)
    setServerUrl("")
    setUsername("")
    setPassword("")
    setError(null)
}

private fun onSavingToggled(setSaving: (Boolean) -> Unit, value: Boolean) {
    // This forwards PlexLinkContent's busy state to the shared connecting flag.
    setSaving(value)
}

private fun connectWithSession(
    scope: CoroutineScope,
    mediaServerCredentialStore: MediaServerCredentialStore,
    onMediaServerConnected: (MediaServerSession?) -> Unit,
    mediaServerConnecting: MutableState<Boolean>,
    editMode: MutableState<AccountEditMode>,
    feedbackMessage: MutableState<String?>,
    session: MediaServerSession,
) {
    // saveMediaServerSession receives the holders for the connecting flag, edit mode and feedback
    // message, so it can update the page when the save finishes.
    scope.launch {
        saveMediaServerSession(
            store = mediaServerCredentialStore,
            session = session,
            onMediaServerSessionChanged = onMediaServerConnected,
            mediaServerConnecting = mediaServerConnecting,
            editMode = editMode,
            feedbackMessage = feedbackMessage,
        )
    }
}

private fun onServerUrlChanged(
    setServerUrl: (String) -> Unit,
    value: String,
) {
    // This forwards the typed server address to the holder read by the form and the Connect
    // button.
    setServerUrl(value)
}

private fun onUsernameChanged(
    setUsername: (String) -> Unit,
    value: String,
) {
    // This forwards the typed username to its holder.
    setUsername(value)
}

private fun onPasswordChanged(
    setPassword: (String) -> Unit,
    value: String,
) {
    // This forwards the typed password to its holder. It is never trimmed on this path.
    setPassword(value)
}

private fun onConnectClicked(
    scope: CoroutineScope,
    mediaServerConnecting: MutableState<Boolean>,
    errorState: MutableState<String?>,
    deviceId: String,
    serverState: MutableState<String>,
    usernameState: MutableState<String>,
    passwordState: MutableState<String>,
    providerState: MutableState<MediaServerProviderType>,
    mediaServerCredentialStore: MediaServerCredentialStore,
    onMediaServerConnected: (MediaServerSession?) -> Unit,
    editMode: MutableState<AccountEditMode>,
    feedbackMessage: MutableState<String?>,
) {
    // Ignore repeated taps while a connection attempt is running.
    if (mediaServerConnecting.value) return

    // The flag is raised before the coroutine starts, so once the UI sees it, the guard above
    // rejects further taps while authenticateMediaServer runs.
    mediaServerConnecting.value = true
    // The error from an earlier attempt is cleared at the same moment the flag is raised, so the
    // old message disappears as soon as the new attempt starts.
    errorState.value = null

    // This returns at once; the sign-in runs in scope and is cancelled with it, and the connecting
    // and error states are passed in so it can report its outcome.
    scope.launch {
        // The current holders are passed rather than their values, so authenticateMediaServer
        // reads the fields as they are when it runs.
        authenticateMediaServer(
            deviceId = deviceId,
            serverState = serverState,
            usernameState = usernameState,
            passwordState = passwordState,
            providerState = providerState,
            store = mediaServerCredentialStore,
            onMediaServerSessionChanged = onMediaServerConnected,
            mediaServerConnecting = mediaServerConnecting,
            editMode = editMode,
            feedbackMessage = feedbackMessage,
            errorState = errorState,
        )
    }
}

@Composable
private fun AccountsOverviewFocusContent(
    currentIptvSession: XtreamSession?,
    savedIptvAccounts: List<StoredXtreamCredentials>,
    activeIptvAccountId: String?,
    switchingIptvAccountId: String?,
    iptvAccountActionError: String?,
    currentMediaServerSession: MediaServerSession?,
    managedIptvProviders: List<BelvaLinIptvProvider>,
    panelIptv: Boolean,
    hideIptvServer: Boolean,
    hideMediaServerAddress: Boolean,
    onAddIptvAccount: () -> Unit,
    onConnectIptvProvider: (BelvaLinIptvProvider, StoredXtreamCredentials?) -> Unit,
    onEditIptvAccount: (StoredXtreamCredentials) -> Unit,
    onUseIptvAccount: (StoredXtreamCredentials) -> Unit,
    onRemoveIptvProvider: (StoredXtreamCredentials) -> Unit,
    onEditMediaServerAccount: () -> Unit,
    onSignOutMediaServer: () -> Unit,
) {
    // This receives plain values rather than holders, so the overview only reads the state; every
    // change goes through the callbacks.
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // The intro text is the same for panel builds and normal builds.
        BelvaLinPageIntro(
            title = "Sources",
            subtitle = "Manage the services connected to this device.",
        )
        // The 20dp gap sits between the intro and the area that FocusContentLayout sizes.
        Spacer(modifier = Modifier.height(20.dp))
        // weight(1f) gives this box the height left after the intro and spacer, and the box passes
        // its constraints scope to FocusContentLayout.
        BoxWithConstraints(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
        ) {
            BelvaLinFitContent(
                modifier = Modifier.fillMaxSize(),
            ) {
                // The explicit receiver names the BoxWithConstraints scope, so FocusContentLayout
                // compares against this box's maxWidth.
                this@BoxWithConstraints.FocusContentLayout(
                    accountPanel = {
                        if (panelIptv) {
                            // Panel builds list the managed providers. The provider card may hand
                            // back null credentials, and those are dropped before the non-null
                            // account callbacks are called.
                            ManagedIptvProvidersCard(
                                providers = managedIptvProviders,
                                accounts = savedIptvAccounts,
                                currentSession = currentIptvSession,
                                activeAccountId = activeIptvAccountId,
                                switchingAccountId = switchingIptvAccountId,
                                actionError = iptvAccountActionError,
                                onConnect = onConnectIptvProvider,
                                onUse = { saved -> saved?.let(onUseIptvAccount) },
                                onRemove = { saved -> saved?.let(onRemoveIptvProvider) },
                            )
                        } else {
                            // Other builds list every saved account, with an add button and the
                            // server shown unless hideIptvServer is set.
                            IptvAccountsCard(
                                currentSession = currentIptvSession,
                                accounts = savedIptvAccounts,
                                activeAccountId = activeIptvAccountId,
                                switchingAccountId = switchingIptvAccountId,
                                actionError = iptvAccountActionError,
                                hideServer = hideIptvServer,
                                onAdd = onAddIptvAccount,
                                onEdit = onEditIptvAccount,
                                onUse = onUseIptvAccount,
                                onRemove = onRemoveIptvProvider,
                            )
                        }
                    },
                    linkPanel = {
                        AccountCard(
                            title = "Media Server",
                            connected = currentMediaServerSession != null,
                            details = buildMediaServerDetails(currentMediaServerSession, hideMediaServerAddress),
                            primaryAction = if (currentMediaServerSession != null) "Change server" else "Connect",
                            onPrimary = onEditMediaServerAccount,
                            onSignOut = if (currentMediaServerSession != null) onSignOutMediaServer else null,
                        )
                    },
                )
            }
        }
    }
}

// Focus-content layout that stacks two sections on narrow widths and places them side by side
// on wider ones.

@Composable
internal fun BoxWithConstraintsScope.FocusContentLayout(
    accountPanel: @Composable () -> Unit,
    linkPanel: @Composable () -> Unit,
) {
    // Below 640dp the panels follow one another with a 12dp gap; at 640dp or wider they share a
    // row. Example: a 900dp box gives each panel about 440dp after the 20dp spacing.
    if (maxWidth < 640.dp) {
        accountPanel()
        Spacer(Modifier.height(12.dp))
        linkPanel()
    } else {
        Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
            // Both boxes use weight(1f), so the two panels split the row evenly whatever their
            // content.
            Box(Modifier.weight(1f)) {
                accountPanel()
            }
            Box(Modifier.weight(1f)) {
                linkPanel()
            }
        }
    }
}

// Card shown for a provider whose configuration comes from BelvaLin Management.
@Composable
private fun ManagedProviderSelectedCard(providerName: String) {
    // The compact shape is used for the clip and the border alike, so the outline follows the
    // clipped corners.
    val shape = BelvaLinShapes.compact
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(BelvaLinThemedColor(0x332A5068))
            .border(1.dp, BelvaLinThemedColor(0x5E6E91A8), shape)
            .padding(horizontal = 11.dp, vertical = 9.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
            ) {
                Text(
                    text = providerName,
                    color = primaryText,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    text = "Configured in BelvaLin Management",
                    color = secondaryText,
                    fontSize = 8.5.sp,
                )
            }
            // This badge marks the provider's settings as supplied by management rather than
            // entered by the user.
            Text(
                text = "MANAGED",
                color = accentText,
                fontSize = 8.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

// Card listing the IPTV providers configured in BelvaLin Management, with connect, use and
// remove actions for each provider.
@Composable
private fun ManagedIptvProvidersCard(
    providers: List<BelvaLinIptvProvider>,
    accounts: List<StoredXtreamCredentials>,
    currentSession: XtreamSession?,
    activeAccountId: String?,
    switchingAccountId: String?,
    actionError: String?,
    onConnect: (BelvaLinIptvProvider, StoredXtreamCredentials?) -> Unit,
    onUse: (StoredXtreamCredentials?) -> Unit,
    onRemove: (StoredXtreamCredentials?) -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .belvaLinGlassSurface(shape = BelvaLinShapes.card)
            .padding(12.dp),
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("IPTV Providers", color = primaryText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(3.dp))
                    Text(
                        "Choose a configured provider, connect your account and switch providers without signing out.",
                        color = secondaryText,
                        fontSize = 9.sp,
                    )
                }
                // Example: an empty list shows "None configured", one provider shows "1 provider",
                // and three show "3 providers".
                Text(
                    if (providers.isEmpty()) "None configured" else if (providers.size == 1) "1 provider" else "${providers.size} providers",
                    color = if (providers.isEmpty()) tertiaryText else accentText,
                    fontSize = 9.5.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            Spacer(Modifier.height(10.dp))
            // With no providers configured, the list is replaced by a message and no Connect
            // button is shown.
            if (providers.isEmpty()) {
                Text(
                    "No IPTV providers are currently configured in BelvaLin Management.",
                    color = BelvaLinThemedColor(0xFFE598A0),
                    fontSize = 9.5.sp,
                )
            } else {
                providers.forEachIndexed { index, provider ->
                    // Prefer credentials linked to this provider, otherwise unlinked credentials for the same server.
                    val credentials = accounts.firstOrNull { it.managedProviderId == provider.id }
                        ?: accounts.firstOrNull { it.managedProviderId == null && it.serverUrl.trim().trimEnd().equals(provider.serverUrl.trim().trimEnd(), ignoreCase = true) }
                    // A provider with no matching credentials can be neither current nor
                    // switching.
                    val isCurrent = credentials != null && credentials.id == activeAccountId
                    val isSwitching = credentials != null && credentials.id == switchingAccountId
                    // Keying on provider.id keeps each row's remembered state with its provider if
                    // the list changes order.
                    key(provider.id) {
                        // Only the active row receives the session; every other row gets null.
                        // While any switch is running, every row gets actionsEnabled = false.
                        ManagedIptvProviderRow(
                            provider = provider,
                            saved = credentials,
                            active = isCurrent,
                            switching = isSwitching,
                            currentSession = currentSession?.takeIf { isCurrent },
                            actionsEnabled = switchingAccountId == null,
                            onConnect = { onConnect(provider, credentials) },
                            onUse = { onUse(credentials) },
                            onRemove = { onRemove(credentials) },
                        )
                    }
                    // The spacer goes between rows only, so nothing is added after the last one.
                    if (index < providers.lastIndex) Spacer(Modifier.height(6.dp))
                }
            }
            // An action error from a switch or removal appears under the whole list, not under the
            // row it came from.
            if (actionError != null) {
                Spacer(Modifier.height(8.dp))
                Text(actionError, color = BelvaLinThemedColor(0xFFE598A0), fontSize = 9.5.sp)
            }
        }
    }
}

@Composable
private fun ManagedIptvProviderRow(
    provider: BelvaLinIptvProvider,
    saved: StoredXtreamCredentials?,
    active: Boolean,
    switching: Boolean,
    currentSession: XtreamSession?,
    actionsEnabled: Boolean,
    onConnect: () -> Unit,
    onUse: () -> Unit,
    onRemove: () -> Unit
) {
    // Active rows use a lighter fill and a stronger border than the others.
    val shape = BelvaLinShapes.compact
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(
                if (active) BelvaLinThemedColor(0x3B4E82A8)
                else BelvaLinThemedColor(0x24243D4F)
            )
            .border(
                1.dp,
                if (active) BelvaLinThemedColor(0x7A9ED4FA)
                else BelvaLinThemedColor(0x365F7B90),
                shape
            )
            .padding(horizontal = 10.dp, vertical = 8.dp)
    ) {
        Column(Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        text = provider.name,
                        color = primaryText,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // Only a provider flagged as default gets the second line.
                    if (provider.isDefault) {
                        Spacer(Modifier.height(2.dp))
                        Text(
                            text = "Default provider",
                            color = secondaryText,
                            fontSize = 8.sp
                        )
                    }
                }

                // The badge follows this order: switching first, then in use, then saved, then not
                // connected. Example: an active row that is also switching shows "CONNECTING…".
                Text(
                    text = when {
                        switching -> "CONNECTING…"
                        active -> "IN USE"
                        saved != null -> "SAVED"
                        else -> "NOT CONNECTED"
                    },
                    color = if (active || switching) {
                        accentText
                    } else if (saved != null) {
                        BelvaLinThemedColor(0xFF98AFC0)
                    } else {
                        tertiaryText
                    },
                    fontSize = 8.5.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }

            // Without saved credentials the row gives instructions instead of a username.
            if (saved == null) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "Select Connect to enter the username and password for this provider.",
                    color = secondaryText,
                    fontSize = 8.5.sp
                )
            } else {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = saved.username,
                    color = BelvaLinThemedColor(0xFFD7E1E8),
                    fontSize = 9.5.sp
                )
                if (active && currentSession != null) {
                    val maxConnections = currentSession.account.maxConnections
                    // A maximum of zero or less hides the connection count.
                    val connectionText = if (maxConnections > 0) {
                        "${currentSession.account.activeConnections} of $maxConnections connections active"
                    } else {
                        null
                    }
                    val status = currentSession.account.status
                    // Example: status "Active" with 1 of 2 connections gives "Active  •  1 of 2
                    // connections active". A blank status with a maximum of 0 gives an empty
                    // summary, so no line is drawn.
                    val summary = listOfNotNull(status.ifBlank { null }, connectionText)
                        .joinToString("  •  ")
                    if (summary.isNotBlank()) {
                        Spacer(Modifier.height(3.dp))
                        Text(
                            text = summary,
                            color = secondaryText,
                            fontSize = 8.5.sp
                        )
                    }
                }
            }

            Spacer(Modifier.height(7.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Connect appears only when nothing is saved for the provider.
                if (saved == null) {
                    SettingsCompactButton("Connect") {
                        // The button is not disabled during a switch. Instead the click is ignored
                        // while actionsEnabled is false.
                        if (actionsEnabled) onConnect()
                    }
                } else {
                    // The active row has no "Use account" button, because that account is already
                    // in use.
                    if (!active) {
                        SettingsCompactButton(
                            if (switching) "Connecting…" else "Use account",
                            testTag = "use-account"
                        ) {
                            if (actionsEnabled) onUse()
                        }
                    }
                    // Edit calls the same onConnect as Connect. The overview handles it by opening
                    // the editor for this provider with these saved credentials.
                    SettingsCompactButton("Edit") {
                        if (actionsEnabled) onConnect()
                    }
                    // Remove is drawn in the destructive style and follows the same click-time
                    // rule.
                    SettingsCompactButton("Remove", danger = true) {
                        if (actionsEnabled) onRemove()
                    }
                }
            }
        }
    }
}

@Composable
private fun IptvSavedAccountRow(
    saved: StoredXtreamCredentials,
    active: Boolean,
    switching: Boolean,
    currentSession: XtreamSession?,
    hideServer: Boolean,
    actionsEnabled: Boolean,
    onEdit: () -> Unit,
    onUse: () -> Unit,
    onRemove: () -> Unit
) {
    // This uses the same colour scheme as ManagedIptvProviderRow: the active row has a lighter
    // fill and a stronger border.
    val shape = BelvaLinShapes.compact
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (active) BelvaLinThemedColor(0x3B4E82A8) else BelvaLinThemedColor(0x24243D4F))
            .border(1.dp, if (active) BelvaLinThemedColor(0x7A9ED4FA) else BelvaLinThemedColor(0x365F7B90), shape)
            .padding(horizontal = 10.dp, vertical = 8.dp)
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // iptvAccountLabel chooses between the display name, the provider name, the
                // username and the server host.
                Text(
                    iptvAccountLabel(saved, hideServer),
                    color = primaryText,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // The weighted spacer pushes the status badge to the right edge.
                Spacer(Modifier.weight(1f))
                // Switching takes precedence over active. An idle row that is not in use shows
                // "SAVED".
                Text(
                    if (switching) "Connecting…" else if (active) "IN USE" else "SAVED",
                    color = if (active || switching) accentText else tertiaryText,
                    fontSize = 8.5.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Spacer(Modifier.height(4.dp))
            Text(saved.username, color = BelvaLinThemedColor(0xFFD7E1E8), fontSize = 9.5.sp)
            // The full server URL is shown only when servers are not hidden.
            if (!hideServer) {
                Spacer(Modifier.height(2.dp))
                Text(saved.serverUrl, color = secondaryText, fontSize = 8.5.sp)
            } else {
                // With the server hidden, show the managed provider name instead (if any)
                saved.managedProviderName?.takeIf { it.isNotBlank() }?.let {
                    Spacer(Modifier.height(2.dp))
                    Text(it, color = secondaryText, fontSize = 8.5.sp)
                }
            }
            if (active && currentSession != null) {
                // This follows the same summary rule as the managed row: a blank status and a
                // maximum of zero or less are each left out.
                val summary = listOfNotNull(
                    currentSession.account.status.takeIf { it.isNotBlank() },
                    currentSession.account.maxConnections.takeIf { it > 0 }
                        ?.let { "${currentSession.account.activeConnections} of ${currentSession.account.maxConnections} connections active" }
                ).joinToString("  •  ")
                if (summary.isNotBlank()) {
                    Spacer(Modifier.height(3.dp))
                    Text(summary, color = secondaryText, fontSize = 8.5.sp)
                }
            }
            Spacer(Modifier.height(7.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The "Use account" button is hidden on the active row. The buttons are never
                // disabled; their clicks are dropped while actionsEnabled is false.
                if (!active) {
                    SettingsCompactButton(
                        text = if (switching) "Connecting…" else "Use account",
                        testTag = "use-account",
                        onClick = { if (actionsEnabled) onUse() }
                    )
                }
                SettingsCompactButton(text = "Edit", onClick = { if (actionsEnabled) onEdit() })
                SettingsCompactButton(
                    text = "Remove",
                    danger = true,
                    onClick = { if (actionsEnabled) onRemove() }
                )
            }
        }
    }
}

@Composable
private fun AccountConnectionStatus(connected: Boolean) {
    val compact = BelvaLinShapes.compact
    // This is a fixed-height pill whose colours switch between the success tint and the soft glass
    // tint.
    Box(
        modifier = Modifier
            .height(22.dp)
            .clip(compact)
            .background(if (connected) success.copy(alpha = 0.1f) else glassSurfaceStartSoft.copy(alpha = 0.58f))
            .border(1.dp, if (connected) success.copy(alpha = 0.38f) else glassBorder, compact)
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = if (connected) "CONNECTED" else "NOT CONNECTED",
            color = if (connected) success else tertiaryText,
            fontSize = 7.8.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.35.sp
        )
    }
}

@Composable
private fun SettingsActionButton(label: String, enabled: Boolean, busy: Boolean, onClick: () -> Unit) {
    // The button is always drawn as primary, and busy is passed on as its loading state.
    BelvaLinActionButton(text = label, primary = true, enabled = enabled, loading = busy, onClick = onClick)
}

@Composable
private fun SettingsCompactButton(
    text: String,
    danger: Boolean = false,
    focusIdentity: String = text,
    testTag: String? = null,
    onClick: () -> Unit,
) {
    // focusIdentity defaults to the label. AccountCard passes "server-primary", so its main button
    // keeps one key while its label switches between "Connect" and "Change server".
    BelvaLinActionButton(text = text, onClick = onClick, height = 30.dp, destructive = danger, focusKey = focusIdentity, testTag = testTag)
}

@Composable
fun AccountsOverview(
    session: XtreamSession?,
    savedIptvAccounts: List<StoredXtreamCredentials>,
    activeIptvAccountId: String?,
    iptvSwitchingAccountId: String?,
    iptvAccountActionError: String?,
    currentMediaServerSession: MediaServerSession?,
    managedIptvProviders: List<BelvaLinIptvProvider>,
    panelIptv: Boolean,
    hideIptvServer: Boolean,
    hideMediaServerAddress: Boolean,
    onAddIptv: () -> Unit,
    onConnectManagedProvider: (BelvaLinIptvProvider, StoredXtreamCredentials?) -> Unit,
    onEditIptv: (StoredXtreamCredentials) -> Unit,
    onUseIptv: (StoredXtreamCredentials) -> Unit,
    onRemoveIptv: (StoredXtreamCredentials) -> Unit,
    onEditMediaServer: () -> Unit,
    onSignOutMediaServer: () -> Unit
) {
    // All overview content sits in one focus region named "account-overview".
    BelvaLinFocusRegion("account-overview") {
        AccountsOverviewFocusContent(
        currentIptvSession = session,
        savedIptvAccounts = savedIptvAccounts,
        activeIptvAccountId = activeIptvAccountId,
        switchingIptvAccountId = iptvSwitchingAccountId,
        iptvAccountActionError = iptvAccountActionError,
        currentMediaServerSession = currentMediaServerSession,
        managedIptvProviders = managedIptvProviders,
        panelIptv = panelIptv,
        hideIptvServer = hideIptvServer,
        hideMediaServerAddress = hideMediaServerAddress,
        onAddIptvAccount = onAddIptv,
        onConnectIptvProvider = onConnectManagedProvider,
        onEditIptvAccount = onEditIptv,
        onUseIptvAccount = onUseIptv,
        onRemoveIptvProvider = onRemoveIptv,
        onEditMediaServerAccount = onEditMediaServer,
        onSignOutMediaServer = onSignOutMediaServer
    )
    }
}

@Composable
fun AccountEditorPage(
    title: String,
    description: String,
    onCancel: () -> Unit,
    sideContent: (@Composable () -> Unit)? = null,
    // A side panel switches the editor to the wide layout unless told otherwise.
    wideLayout: Boolean = sideContent != null,
    content: @Composable () -> Unit,
) {
    // The title is part of the region key. For example "Add IPTV account" and "Edit IPTV account"
    // give different keys, and the media server editor's key is "account-editor:Media Server".
    val regionKey = "account-editor:$title"
    BelvaLinFocusRegion(
        regionKey,
    ) {
    // The wide layout is on by default whenever side content is given, because the wideLayout
    // default reads sideContent.
    AccountEditorPageFocusContent(
        title = title,
        description = description,
        onCancel = onCancel,
        sideContent = sideContent,
        wideLayout = wideLayout,
        content = content,
    )
    }
}

@Composable
private fun IptvAccountsCard(
    currentSession: XtreamSession?,
    accounts: List<StoredXtreamCredentials>,
    activeAccountId: String?,
    switchingAccountId: String?,
    actionError: String?,
    hideServer: Boolean,
    onAdd: () -> Unit,
    onEdit: (StoredXtreamCredentials) -> Unit,
    onUse: (StoredXtreamCredentials) -> Unit,
    onRemove: (StoredXtreamCredentials) -> Unit,
) {
    val shape = BelvaLinShapes.compact
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .belvaLinGlassSurface(shape = BelvaLinShapes.card)
                .padding(12.dp),
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "IPTV Accounts",
                        color = primaryText,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(modifier = Modifier.height(3.dp))
                    Text(
                        "Save multiple IPTV providers and switch without signing out.",
                        color = secondaryText,
                        fontSize = 9.sp,
                    )
                }
                // The count reads "None saved", "1 saved" or "N saved". Its colour depends on
                // whether a session exists, not on the list.
                Text(
                    text =
                        when {
                            accounts.isEmpty() -> "None saved"
                            accounts.size == 1 -> "1 saved"
                            else -> "${accounts.size} saved"
                        },
                    color = if (currentSession != null) accentText else tertiaryText,
                    fontSize = 9.5.sp,
                    fontWeight = FontWeight.Medium,
                )
            }

            Spacer(modifier = Modifier.height(10.dp))

            // With no saved accounts the card still shows its add button below.
            if (accounts.isEmpty()) {
                Text(
                    text = "No IPTV accounts saved.",
                    color = secondaryText,
                    fontSize = 10.sp,
                )
            } else {
                // Keying by credentials.id ties each row's remembered state to its account, not
                // its position, so removing or reordering accounts does not hand one row's state
                // to another. Only the active account's row receives the session; every other row
                // gets null. actionsEnabled is true only while no switch is in progress.
                accounts.forEachIndexed { index, credentials ->
                    key(credentials.id) {
                        IptvSavedAccountRow(
                            saved = credentials,
                            active = credentials.id == activeAccountId,
                            switching = credentials.id == switchingAccountId,
                            currentSession = currentSession?.takeIf { credentials.id == activeAccountId },
                            hideServer = hideServer,
                            actionsEnabled = switchingAccountId == null,
                            onEdit = { onEdit(credentials) },
                            onUse = { onUse(credentials) },
                            onRemove = { onRemove(credentials) },
                        )
                    }
                    // The spacer goes only between rows, so nothing follows the last one.
                    if (index != accounts.lastIndex) {
                        Spacer(modifier = Modifier.height(6.dp))
                    }
                }
            }

            // An action error from a switch or removal is shown once, under all the rows.
            if (actionError != null) {
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = actionError,
                    color = BelvaLinThemedColor(0xFFE598A0),
                    fontSize = 9.5.sp,
                )
            }

            Spacer(modifier = Modifier.height(10.dp))
            // The add button is always shown, whether or not accounts are already saved.
            SettingsCompactButton(
                text = "+ Add account",
                onClick = onAdd,
            )
        }
    }
}

// Small helpers that pass stored Xtream credentials on to a supplied callback.

private fun passCredentials1(
    onMissingXtreamPassword: (StoredXtreamCredentials) -> Unit,
    credentials: StoredXtreamCredentials,
) {
    onMissingXtreamPassword(credentials)
}

private fun passCredentials2(
    onMissingXtreamPassword: (StoredXtreamCredentials) -> Unit,
    credentials: StoredXtreamCredentials,
) {
    onMissingXtreamPassword(credentials)
}

private fun passCredentials3(
    onMissingXtreamPassword: (StoredXtreamCredentials) -> Unit,
    credentials: StoredXtreamCredentials,
) {
    onMissingXtreamPassword(credentials)
}

@Composable
private fun AccountEditorPage(
    isTvMode: Boolean,
    header: (@Composable () -> Unit)?,
    editor: @Composable () -> Unit,
) {
    // In the wide layout, the side content takes a 200dp column on the left and the form fills the
    // remaining width under a short heading.
    if (isTvMode) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                modifier = Modifier.width(200.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // A null header leaves the 200dp column empty, but the column still takes its
                // space.
                header?.invoke()
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "Use your remote",
                    color = primaryText,
                    fontSize = 10.5.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(3.dp))
                Text(
                    text = "Enter the account details directly on this device.",
                    color = secondaryText,
                    fontSize = 8.5.sp,
                )
                Spacer(Modifier.height(9.dp))
                // The editor follows the "Use your remote" heading and its note.
                editor()
            }
        }
    } else {
        // Stacked layout: the optional header goes below the editor
        editor()
        if (header != null) {
            Spacer(Modifier.height(12.dp))
            header()
        }
    }
}

private fun buildMediaServerDetails(
    session: MediaServerSession?,
    hideServer: Boolean,
): List<String> {
    // A null session gives a single line, which AccountCard shows in secondary style because
    // connected is false.
    if (session == null) {
        return listOf("Not connected")
    }
    // Null entries are dropped. Example: a Plex session with the server name "Home" and hideServer
    // set gives the provider name, the user name and "Home", with no URL.
    return listOfNotNull(
        session.provider.displayName,
        session.userName,
        // The server name is only shown for Plex
        session.serverName?.takeIf { session.provider == MediaServerProviderType.PLEX },
        session.serverUrl.takeIf { !hideServer },
    )
}

// Draws an account's title, connection status, detail lines and its actions.
@Composable
private fun AccountCard(
    title: String,
    connected: Boolean,
    details: List<String>,
    primaryAction: String,
    onPrimary: () -> Unit,
    onSignOut: (() -> Unit)?,
) {
    // The first line uses a larger, stronger style while connected. The sign-out button is added
    // only when a callback is given.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .belvaLinGlassSurface(shape = BelvaLinShapes.card)
            .padding(12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = title,
                    color = primaryText,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The weighted spacer pushes the status pill to the right of the title.
                Spacer(modifier = Modifier.weight(1f))
                AccountConnectionStatus(connected)
            }
            Spacer(modifier = Modifier.height(7.dp))
            // The first detail line is highlighted while the account is connected.
            details.forEachIndexed { index, detail ->
                Text(
                    text = detail,
                    color = if (index == 0 && connected) BelvaLinThemedColor(0xFFE1E8EEL) else secondaryText,
                    fontSize = if (index == 0 && connected) 10.sp else 8.sp,
                    fontWeight = if (index == 0 && connected) FontWeight.Medium else FontWeight.Normal,
                )
                // There is no spacer after the last detail line, so the gap above the buttons
                // stays at 10dp.
                if (index < details.lastIndex) {
                    Spacer(modifier = Modifier.height(3.dp))
                }
            }
            Spacer(modifier = Modifier.height(10.dp))
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                SettingsCompactButton(
                    text = primaryAction,
                    focusIdentity = "server-primary",
                    onClick = onPrimary,
                )
                // With no sign-out callback, only the primary button is drawn.
                onSignOut?.let {
                    SettingsCompactButton(text = "Sign out", onClick = it)
                }
            }
        }
    }
}

/**
 * The Sources page reached from the home screen: the saved IPTV accounts and the media server,
 * with an editor for each. Every session change is handed to the home screen through
 * [onIptvSessionChanged] and [onMediaServerSessionChanged].
 */
@Composable
fun AccountsContent(
    iptvSession: XtreamSession?,
    mediaServerSession: MediaServerSession?,
    onIptvSessionChanged: (XtreamSession?) -> Unit,
    onMediaServerSessionChanged: (MediaServerSession?) -> Unit,
) {
    // The application context, not the composition's context, is given to the stores and the
    // deployment calls.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The stores are remembered with no keys, so one instance of each serves the page's whole time
    // in composition.
    val xtreamCredentialStore = remember { XtreamCredentialStore(context.applicationContext) }
    val mediaServerCredentialStore = remember { MediaServerCredentialStore(context.applicationContext) }
    // The Plex client id is read or created once, then shared by the Plex link, phone pairing and
    // sign-in paths.
    val clientId = remember { PlexClientIdentifierStore(context.applicationContext).getOrCreate() }
    // This is read on every recomposition, not remembered. It decides the card type, hides the
    // IPTV server and changes the form.
    val panelIptv = BelvaLinDeployment.info(context).panelBuild
    val editMode = remember { mutableStateOf(AccountEditMode.NONE) }
    val feedbackMessage = remember { mutableStateOf<String?>(null) }

    val savedIptvAccounts = remember { mutableStateOf(emptyList<StoredXtreamCredentials>()) }
    val activeIptvAccountId = remember { mutableStateOf<String?>(null) }
    val iptvSwitchingAccountId = remember { mutableStateOf<String?>(null) }
    val iptvAccountActionError = remember { mutableStateOf<String?>(null) }
    val managedIptvProviders = remember { mutableStateOf(emptyList<BelvaLinIptvProvider>()) }
    val selectedManagedProviderId = remember { mutableStateOf<String?>(null) }
    val iptvEditingAccountId = remember { mutableStateOf<String?>(null) }
    val iptvAccountName = remember { mutableStateOf("") }
    val iptvServer = remember { mutableStateOf("") }
    val iptvUsername = remember { mutableStateOf("") }
    val iptvPassword = remember { mutableStateOf("") }
    val iptvConnecting = remember { mutableStateOf(false) }
    val iptvError = remember { mutableStateOf<String?>(null) }

    // These are seeded from the session only when first composed. A later session change does not
    // reseed them, but the provider buttons do.
    val mediaServerProvider = remember { mutableStateOf(mediaServerSession?.provider ?: MediaServerProviderType.JELLYFIN) }
    val mediaServerUrl = remember { mutableStateOf(mediaServerSession?.serverUrl.orEmpty()) }
    val mediaServerUsername = remember { mutableStateOf(mediaServerSession?.userName.orEmpty()) }
    val mediaServerPassword = remember { mutableStateOf("") }
    val mediaServerConnecting = remember { mutableStateOf(false) }
    val mediaServerError = remember { mutableStateOf<String?>(null) }
    // This is true when the deployment supplies the address of the chosen media server. It is
    // updated by the effect below.
    val hideMediaServerAddress = remember { mutableStateOf(false) }

    // The key is the remembered store, so this runs once per entry into composition. Saved
    // accounts load before the managed providers.
    LaunchedEffect(xtreamCredentialStore) {
        refreshSavedIptvAccounts(xtreamCredentialStore, savedIptvAccounts, activeIptvAccountId)
        managedIptvProviders.value = BelvaLinDeployment.resolveXtreamProviders(context.applicationContext).providers
    }
    // Opening the editor for a saved account or a managed provider fills in its details.
    LaunchedEffect(iptvEditingAccountId.value, selectedManagedProviderId.value) {
        // Both lookups run whenever either id changes. The saved fields are copied first and the
        // provider's URL last, so a provider's URL replaces the saved one. If neither id matches,
        // the form keeps its current values.
        savedIptvAccounts.value.firstOrNull { it.id == iptvEditingAccountId.value }?.let { saved ->
            iptvAccountName.value = saved.displayName.orEmpty()
            iptvServer.value = saved.serverUrl
            iptvUsername.value = saved.username
            iptvPassword.value = saved.password
        }
        managedIptvProviders.value.firstOrNull { it.id == selectedManagedProviderId.value }?.let { provider ->
            iptvServer.value = provider.serverUrl
        }
    }
    // A media server the deployment manages comes with its address, which is then not asked for.
    LaunchedEffect(mediaServerProvider.value) {
        // The effect reruns each time the provider choice changes, so choosing Plex, Jellyfin or
        // Emby each asks the deployment about that provider.
        val resolution = BelvaLinDeployment.resolveMediaServer(context.applicationContext, mediaServerProvider.value)
        hideMediaServerAddress.value = resolution.managed
        // A managed URL replaces the field. When the provider is not managed, the field keeps
        // whatever it held.
        if (resolution.managed) resolution.serverUrl?.let { mediaServerUrl.value = it }
    }

    // The outer padding applies to all three pages, because the when below sits inside this
    // column.
    Column(Modifier.fillMaxSize().padding(horizontal = 40.dp, vertical = 32.dp)) {
        // Only one branch is drawn, so leaving a page discards that page's composable state. The
        // holders survive because they belong to AccountsContent.
        when (editMode.value) {
            AccountEditMode.NONE -> {
                // Because of the weight, the overview takes the height the feedback text leaves.
                Box(Modifier.weight(1f)) {
                    // hideIptvServer is set to panelIptv, so panel builds hide server addresses
                    // and label accounts by provider or username.
                    AccountsOverview(
                        session = iptvSession,
                        savedIptvAccounts = savedIptvAccounts.value,
                        activeIptvAccountId = activeIptvAccountId.value,
                        iptvSwitchingAccountId = iptvSwitchingAccountId.value,
                        iptvAccountActionError = iptvAccountActionError.value,
                        currentMediaServerSession = mediaServerSession,
                        managedIptvProviders = managedIptvProviders.value,
                        panelIptv = panelIptv,
                        hideIptvServer = panelIptv,
                        hideMediaServerAddress = hideMediaServerAddress.value,
                        onAddIptv = { resetIptvForm(iptvEditingAccountId, selectedManagedProviderId, iptvError, editMode) },
                        onConnectManagedProvider = { provider, saved ->
                            prefillIptvProvider(iptvEditingAccountId, selectedManagedProviderId, iptvError, editMode, provider, saved)
                        },
                        onEditIptv = { saved -> prefillSavedXtream(iptvEditingAccountId, iptvError, editMode, saved) },
                        onUseIptv = { saved ->
                            switchIptvAccountCallback(
                                scope, panelIptv, context, xtreamCredentialStore, onIptvSessionChanged, iptvSwitchingAccountId,
                                iptvAccountActionError, savedIptvAccounts, activeIptvAccountId, feedbackMessage, saved,
                            )
                        },
                        onRemoveIptv = { saved ->
                            removeIptvAccountCallback(
                                scope, panelIptv, xtreamCredentialStore, onIptvSessionChanged, activeIptvAccountId,
                                savedIptvAccounts, context, iptvSwitchingAccountId, iptvAccountActionError, feedbackMessage, saved,
                            )
                        },
                        onEditMediaServer = { selectMediaServer(editMode) },
                        onSignOutMediaServer = {
                            signOutMediaServerCallback(scope, mediaServerCredentialStore, onMediaServerSessionChanged, feedbackMessage)
                        },
                    )
                }
                // The latest feedback message stays under the overview until another action
                // replaces it.
                feedbackMessage.value?.let { message ->
                    Spacer(Modifier.height(8.dp))
                    Text(message, color = accentText, fontSize = 9.5.sp, modifier = Modifier.testTag("accounts-feedback"))
                }
            }

            // The title depends on whether an account is being edited. The phone pairing section
            // is shown beside the form.
            AccountEditMode.IPTV -> AccountEditorPage(
                title = if (iptvEditingAccountId.value != null) "Edit IPTV account" else "Add IPTV account",
                description = "Enter the details from your IPTV provider.",
                onCancel = { dismissEditor(iptvConnecting, iptvEditingAccountId, editMode) },
                sideContent = {
                    IptvPairingSection(
                        xtreamCredentialStore, onIptvSessionChanged, savedIptvAccounts, activeIptvAccountId, feedbackMessage, editMode,
                    )
                },
            ) {
                // The arguments are positional and follow AccountFormFields' parameter order.
                // Several share a type, so swapping them would still compile.
                AccountFormFields(
                    panelIptv, scope, xtreamCredentialStore, onIptvSessionChanged, iptvAccountName, managedIptvProviders,
                    selectedManagedProviderId, iptvServer, iptvUsername, iptvPassword, iptvError, iptvConnecting,
                    iptvEditingAccountId, savedIptvAccounts, editMode, activeIptvAccountId, feedbackMessage,
                )
            }

            // Back is routed through dismissMediaServerEditor, so it is ignored while a connect is
            // running.
            AccountEditMode.MEDIA_SERVER -> AccountEditorPage(
                title = "Media Server",
                description = "Connect Jellyfin, Emby or Plex.",
                onCancel = { dismissMediaServerEditor(mediaServerConnecting, editMode) },
                // Plex links through its own code, so the phone is offered for Jellyfin and Emby.
                sideContent = if (mediaServerProvider.value == MediaServerProviderType.PLEX) null else {
                    {
                        MediaServerPairingContent(clientId, mediaServerCredentialStore, onMediaServerSessionChanged, feedbackMessage, editMode)
                    }
                },
            ) {
                // These setters are plain lambdas rebuilt on every recomposition. Each writes one
                // holder of the page.
                val setServerUrl: (String) -> Unit = { mediaServerUrl.value = it }
                val setUsername: (String) -> Unit = { mediaServerUsername.value = it }
                val setPassword: (String) -> Unit = { mediaServerPassword.value = it }
                val setSaving: (Boolean) -> Unit = { mediaServerConnecting.value = it }
                val setProvider: (MediaServerProviderType) -> Unit = { mediaServerProvider.value = it }
                val setError: (String?) -> Unit = { mediaServerError.value = it }
                Text("Provider", color = secondaryText, fontSize = 9.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                    // The enabled rule matches MediaServerLoginContent: while Plex is selected,
                    // all three choices stay enabled.
                    MediaServerProviderChoiceButton(
                        "Jellyfin",
                        mediaServerProvider.value == MediaServerProviderType.JELLYFIN,
                        mediaServerProvider.value == MediaServerProviderType.PLEX || !mediaServerConnecting.value,
                    ) {
                        // The current session decides whether the Jellyfin fields are kept or
                        // emptied.
                        onJellyfinSelected(mediaServerSession, setServerUrl, setUsername, setPassword, setSaving, setProvider, setError)
                    }
                    MediaServerProviderChoiceButton(
                        "Emby",
                        mediaServerProvider.value == MediaServerProviderType.EMBY,
                        mediaServerProvider.value == MediaServerProviderType.PLEX || !mediaServerConnecting.value,
                    ) {
                        onEmbySelected(mediaServerSession, setServerUrl, setUsername, setPassword, setSaving, setProvider, setError)
                    }
                    MediaServerProviderChoiceButton(
                        "Plex",
                        mediaServerProvider.value == MediaServerProviderType.PLEX,
                        mediaServerProvider.value == MediaServerProviderType.PLEX || !mediaServerConnecting.value,
                    ) {
                        onPlexSelected(setProvider, setServerUrl, setUsername, setPassword, setError)
                    }
                }
                Spacer(Modifier.height(10.dp))
                if (mediaServerProvider.value == MediaServerProviderType.PLEX) {
                    // Here the session is passed on whatever its provider. On success the linked
                    // session goes through connectWithSession.
                    PlexLinkContent(
                        deviceId = clientId,
                        existingSession = mediaServerSession,
                        onConnected = { session ->
                            connectWithSession(
                                scope, mediaServerCredentialStore, onMediaServerSessionChanged, mediaServerConnecting,
                                editMode, feedbackMessage, session,
                            )
                        },
                        onBusyChanged = { onSavingToggled(setSaving, it) },
                    )
                } else {
                    // The address field is left out for a managed server, but the Connect check
                    // below still needs mediaServerUrl to be non-blank.
                    if (!hideMediaServerAddress.value) {
                        TvLoginTextField(mediaServerUrl.value, { onServerUrlChanged(setServerUrl, it) }, "Server address")
                        Spacer(Modifier.height(8.dp))
                    }
                    TvLoginTextField(mediaServerUsername.value, { onUsernameChanged(setUsername, it) }, "Username")
                    Spacer(Modifier.height(8.dp))
                    TvLoginTextField(
                        mediaServerPassword.value, { onPasswordChanged(setPassword, it) }, "Password", password = true, finalField = true,
                    )
                    mediaServerError.value?.let { error ->
                        Spacer(Modifier.height(9.dp))
                        Text(error, color = BelvaLinThemedColor(0xFFE598A0), fontSize = 10.sp)
                    }
                    Spacer(Modifier.height(12.dp))
                    // Connect needs a non-blank address and username. The password may be empty.
                    SettingsActionButton(
                        label = if (mediaServerConnecting.value) "Connecting\u2026" else "Connect",
                        enabled = !mediaServerConnecting.value &&
                            mediaServerUrl.value.isNotBlank() &&
                            mediaServerUsername.value.isNotBlank(),
                        busy = mediaServerConnecting.value,
                    ) {
                        // This is a positional call that follows onConnectClicked's parameter
                        // order; clientId is used as the device id.
                        onConnectClicked(
                            scope, mediaServerConnecting, mediaServerError, clientId, mediaServerUrl, mediaServerUsername,
                            mediaServerPassword, mediaServerProvider, mediaServerCredentialStore, onMediaServerSessionChanged,
                            editMode, feedbackMessage,
                        )
                    }
                }
            }
        }
    }
}

/**
 * The editor page: a header that goes back to the Sources page, then the form beside the side
 * panel (the phone pairing), scrolling when it is taller than the screen.
 */
@Composable
private fun AccountEditorPageFocusContent(
    title: String,
    description: String,
    onCancel: () -> Unit,
    sideContent: (@Composable () -> Unit)?,
    wideLayout: Boolean,
    content: @Composable () -> Unit,
) {
    // The whole editor scrolls as one column, so a tall form or side panel stays reachable.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // The back action is the page's onCancel, which obeys the busy checks of the dismiss
        // functions.
        BelvaLinSubpageHeader(backText = "Sources", title = title, subtitle = description, onBack = onCancel)
        Spacer(Modifier.height(16.dp))
        // The side content becomes the header, which goes left of the form in the wide layout and
        // below it otherwise.
        AccountEditorPage(isTvMode = wideLayout, header = sideContent, editor = content)
    }
}

/** One of the Jellyfin, Emby and Plex choices above the media server form. */
@Composable
private fun MediaServerProviderChoiceButton(
    text: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The 30dp height matches the compact buttons, and selected marks the active provider.
    BelvaLinActionButton(text = text, onClick = onClick, selected = selected, enabled = enabled, height = 30.dp)
}

/**
 * The name an IPTV account is shown under: its own name, else its provider where the server is
 * hidden, else the server's address.
 */
internal fun iptvAccountLabel(saved: StoredXtreamCredentials, hideServer: Boolean): String =
    saved.displayName
        ?: saved.managedProviderName?.takeIf { hideServer }
        ?: if (hideServer) saved.username else saved.serverUrl.substringAfter("://").substringBefore('/')
