package uk.co.belvalin.ui.home

import androidx.compose.runtime.Composable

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
    // The key depends only on the title, so "Profile" gives "account-editor:Profile" and editors
    // with equal titles share one key.
    val regionKey = "account-editor:$title"
    BelvaLinFocusRegion(
        regionKey,
    ) {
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
