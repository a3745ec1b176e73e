package uk.co.belvalin.ui.home

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.co.belvalin.data.iptv.MediaServerCredentialStore
import uk.co.belvalin.data.iptv.StoredXtreamCredentials
import uk.co.belvalin.data.iptv.XtreamCredentialStore
import uk.co.belvalin.data.pairing.BelvaLinPairingTarget
import uk.co.belvalin.deployment.BelvaLinIptvProvider

/**
 * Clears only ids and the error; the typed name, URL, username and password are kept.
 */
private fun resetIptvForm(
    editingId: MutableState<String?>,
    selectedProviderIdInput: MutableState<String?>,
    formError: MutableState<String?>,
    editMode: MutableState<AccountEditMode>,
) {
    setEditingId(editingId, null)
    setSelectedProviderId(selectedProviderIdInput, null)
    setFormError(formError, null)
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
    // With no saved credentials editingId becomes null, so the next save adds a new account for
    // this provider.
    setEditingId(editingId, saved?.id)
    setSelectedProviderId(selectedProviderIdInput, provider.id)
    setFormError(formError, null)
    setEditMode(editMode, AccountEditMode.IPTV)
}

/**
 * Leaves the selected provider untouched, so any earlier managed-provider choice carries over.
 */
private fun prefillSavedXtream(
    editingId: MutableState<String?>,
    formError: MutableState<String?>,
    editMode: MutableState<AccountEditMode>,
    saved: StoredXtreamCredentials,
) {
    setEditingId(editingId, saved.id)
    setFormError(formError, null)
    setEditMode(editMode, AccountEditMode.IPTV)
}

/**
 * Returns at once; busy and error handling happen inside connectSavedXtream.
 */
private fun connectSavedXtreamCallback(
    scope: CoroutineScope,
    isMediaServer: Boolean,
    context: Context,
    xtreamCredentialStore: XtreamCredentialStore,
    onXtreamCompleted: (StoredXtreamCredentials) -> Unit,
    formBusy: MutableState<Boolean>,
    formError: MutableState<String?>,
    selectedProviderIdInput: MutableState<String?>,
    extractedServerUrl: MutableState<String>,
    extractedUsername: MutableState<String>,
    credential: StoredXtreamCredentials,
) {
    scope.launch {
        connectSavedXtream(
            credential, isMediaServer, context, xtreamCredentialStore, onXtreamCompleted,
            formBusy, formError, selectedProviderIdInput, extractedServerUrl, extractedUsername,
        )
    }
}

/**
 * Same shape as connectSavedXtreamCallback, but context comes later in both this signature and the
 * call, so positional arguments do not line up between the two.
 */
private fun reconnectSavedXtreamCallback(
    scope: CoroutineScope,
    isMediaServer: Boolean,
    xtreamCredentialStore: XtreamCredentialStore,
    onXtreamCompleted: (StoredXtreamCredentials) -> Unit,
    formBusy: MutableState<Boolean>,
    formError: MutableState<String?>,
    context: Context,
    selectedProviderIdInput: MutableState<String?>,
    extractedServerUrl: MutableState<String>,
    extractedUsername: MutableState<String>,
    credential: StoredXtreamCredentials,
) {
    scope.launch {
        reconnectSavedXtream(
            credential, isMediaServer, xtreamCredentialStore, onXtreamCompleted, formBusy,
            formError, context, selectedProviderIdInput, extractedServerUrl, extractedUsername,
        )
    }
}

/**
 * Switches mode only; editingId and the selected provider keep their current values.
 */
private fun selectMediaServer(editMode: MutableState<AccountEditMode>) {
    setEditMode(editMode, AccountEditMode.MEDIA_SERVER)
}

private fun loadMediaServerCallback(
    scope: CoroutineScope,
    mediaServerCredentialStore: MediaServerCredentialStore,
    onXtreamCompleted: (StoredXtreamCredentials) -> Unit,
    formBusy: MutableState<Boolean>,
) {
    scope.launch { loadMediaServer(mediaServerCredentialStore, onXtreamCompleted, formBusy) }
}

private fun dismissEditor(
    formBusy: MutableState<Boolean>,
    editingId: MutableState<String?>,
    editMode: MutableState<AccountEditMode>,
) {
    // Closing is ignored while a save is in flight, so the running save's result still lands in an
    // open IPTV form instead of a dismissed one.
    if (!formBusy.value) {
        setEditingId(editingId, null)
        setEditMode(editMode, AccountEditMode.NONE)
    }
}

@Composable
private fun IptvPairingSection(
    xtreamCredentialStore: XtreamCredentialStore,
    onXtreamCompleted: (StoredXtreamCredentials) -> Unit,
    formBusy: MutableState<Boolean>,
    editingId: MutableState<String?>,
    formError: MutableState<String?>,
    editMode: MutableState<AccountEditMode>,
) {
    val target = BelvaLinPairingTarget.IPTV
    // Rebuilt only when the store or callback changes; the formBusy and editingId holders are
    // taken from the first composition that builds it.
    val submit = remember(xtreamCredentialStore, onXtreamCompleted) {
        pairingSubmitHandler(
            xtreamCredentialStore = xtreamCredentialStore,
            onXtreamCompleted = onXtreamCompleted,
            formBusy = formBusy,
            editingId = editingId,
        )
    }
    // Keyed on nothing, so the same lambda is kept for the life of this composable. A failure
    // closes the editor but leaves the message in formError.
    val onFailure = remember {
        { message: String ->
            setFormError(formError, message)
            setEditMode(editMode, AccountEditMode.NONE)
        }
    }

    BelvaLinInlinePairingPanel(
        target = target,
        onSubmitPairingCode = submit,
        onFailure = onFailure,
    )
}

@Composable
private fun AccountFormFields(
    isMediaServer: Boolean,
    scope: CoroutineScope,
    xtreamCredentialStore: XtreamCredentialStore,
    onXtreamCompleted: (StoredXtreamCredentials) -> Unit,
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
    // The optional name field is offered only for plain Xtream accounts.
    if (!isMediaServer) {
        TvLoginTextField(
            value = extractedName.value,
            onValueChange = { setExtractedName(extractedName, it) },
            label = "Account name (optional)",
        )
        Spacer(Modifier.height(8.dp))
    }

    // Managed providers show the selected provider instead of the name and server fields.
    if (isMediaServer) {
        val selectedProvider = managedProviders.value
            .firstOrNull { it.id == selectedProviderIdInput.value }
        Text(
            "IPTV provider",
            color = secondaryText,
            fontSize = 8.5.sp,
        )
        Spacer(Modifier.height(5.dp))
        // Covers both a null selection and an id that is no longer in managedProviders.
        ManagedProviderSelectedCard(selectedProvider?.name ?: "Provider unavailable")
        Spacer(Modifier.height(8.dp))
    }

    if (!isMediaServer) {
        TvLoginTextField(
            value = extractedServerUrl.value,
            onValueChange = { setExtractedServerUrl(extractedServerUrl, it) },
            label = "Server URL",
        )
        Spacer(Modifier.height(8.dp))
    }

    TvLoginTextField(
        value = extractedUsername.value,
        onValueChange = { setExtractedUsername(extractedUsername, it) },
        label = "Username",
    )
    Spacer(Modifier.height(8.dp))
    TvLoginTextField(
        value = extractedPassword.value,
        onValueChange = { setExtractedPassword(extractedPassword, it) },
        label = "Password",
        secret = true,
        isLastField = true,
    )

    formError.value?.let { message ->
        Spacer(Modifier.height(9.dp))
        Text(
            message,
            color = BelvaLinThemedColor(0xFFE598A0),
            fontSize = 10.sp,
        )
    }
    Spacer(Modifier.height(12.dp))
    SettingsActionButton(
        label = when {
            formBusy.value -> "Connecting…"
            // The busy label takes priority, and a non-null editingId means the save updates an
            // existing account rather than adding one.
            editingId.value != null -> "Save & use"
            else -> "Add & use"
        },
        enabled = !formBusy.value &&
            !extractedServerUrl.value.isBlank() &&
            !extractedUsername.value.isBlank() &&
            !extractedPassword.value.isBlank(),
        busy = formBusy.value,
        onClick = remember(scope, xtreamCredentialStore, onXtreamCompleted) {
            {
                // Busy is set before the coroutine is launched, so a second click that arrives
                // before the save starts is dropped rather than starting a duplicate save.
                if (!formBusy.value) {
                    setFormBusy(formBusy, true)
                    setFormError(formError, null)
                    scope.launch {
                        saveIptvAccount(
                            extractedServerUrl,
                            extractedUsername,
                            extractedPassword,
                            isMediaServer,
                            xtreamCredentialStore,
                            onXtreamCompleted,
                            selectedProviderIdInput,
                            managedProviders,
                            extractedName,
                            editingId,
                            savedAccounts,
                            editMode,
                            formBusy,
                            activeAccountId,
                            statusMessage,
                            formError,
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
    // Same rule as dismissEditor: a busy media-server load keeps the editor open.
    if (!mediaServerBusy.value) {
        setEditMode(editMode, AccountEditMode.NONE)
    }
}
