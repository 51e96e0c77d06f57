/*
 * Holds the state handlers and composables that a create-or-edit item screen wires into its UI.
 * Each handler takes the screen's MutableState holders and forwards a new value through a setter,
 * so the screen owns the state and these functions only change it. Saving and deleting run on a
 * scope the caller passes in, and onDone is called only after the repository call returns. Both
 * buttons on the confirm sheet hide it first, and only Confirm with a loaded item goes on to
 * delete. FullScreenImageView keeps its own zoom and pan state.
 */
package com.example.gotcha_k3.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.gotcha_k3.R
import com.example.gotcha_k3.data.GotchaRepository
import com.example.gotcha_k3.data.db.ItemEntity
import com.example.gotcha_k3.ui.theme.AppTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Both entries go through closeMenuThen, so the menu is already collapsed when either action runs.
 */
@Composable
private fun ColumnScope.DropdownItems(onFirst: () -> Unit, onSecond: () -> Unit, expanded: MutableState<Boolean>) {
    DropdownMenuItem(
        text = { Text(stringResource(R.string.edit_fields_menu)) },
        onClick = { closeMenuThen(expanded, onFirst) }
    )
    DropdownMenuItem(
        text = { Text(stringResource(R.string.set_position_menu)) },
        onClick = { closeMenuThen(expanded, onSecond) }
    )
}

// Collapses the menu before running the chosen action.
private fun closeMenuThen(expanded: MutableState<Boolean>, action: () -> Unit) {
    setMenuExpanded(expanded, false)
    action()
}

/**
 * Passes the typed text straight to setName, with no trimming or length check at this point.
 */
private fun onNameChanged(name: MutableState<String>, value: String) {
    setName(name, value)
}

// Shows the placeholder hint while the name field is empty, then the text field itself.
@Composable
private fun NameHint(value: MutableState<String>, inner: @Composable () -> Unit) {
    // The emptiness check runs on every recomposition, so the hint vanishes with the first typed
    // character and comes back when the field is cleared.
    if (currentNameText(value).isEmpty()) Text(
        stringResource(R.string.e_g_wireless_earbuds), color = AppTheme.bodyText.copy(alpha = 0.6f), fontSize = 16.sp
    )
    inner()
}

private fun onTagsChanged(tags: MutableState<List<String>>, value: List<String>) {
    setTags(tags, value)
}

private fun onNotesChanged(notes: MutableState<String>, value: String) {
    setDetails(notes, value)
}

// Shows the placeholder hint while the details field is empty, then the text field itself.
@Composable
private fun DetailsHint(notes: MutableState<String>, inner: @Composable () -> Unit) {
    if (currentDetailsText(notes).isEmpty()) Text(stringResource(R.string.add_a_few_details), color = AppTheme.bodyText.copy(alpha = 0.6f), fontSize = 16.sp)
    inner()
}

/**
 * The keyboard is hidden and the saving flag is raised before the write is launched, so the screen
 * can react at once while the repository call is still running.
 */
private fun saveItem(
    keyboard: SoftwareKeyboardController?, scope: CoroutineScope, saving: MutableState<Boolean>,
    repository: GotchaRepository, onDone: () -> Unit,
    item: State<ItemEntity?>,
    name: MutableState<String>, tags: MutableState<List<String>>, notes: MutableState<String>,
    category: MutableState<String>, iconId: MutableState<String>,
    pinId: MutableState<String>
) {
    keyboard?.hide()
    setSaving(saving, true)
    // saveItem suspends inside this launch, so setSaving(false) and onDone wait for it to finish,
    // and the flag stays true for the whole write.
    scope.launch {
        // The field values are read when the coroutine starts running, not at the moment the
        // button was pressed.
        repository.saveItem(
            currentItem(item), name.value, tags.value, notes.value, category.value, iconId.value, pinId.value
        )
        setSaving(saving, false)
        onDone()
    }
}

private fun onPositionClicked(showPositionPicker: MutableState<Boolean>) {
    setPickerVisible(showPositionPicker, true)
}

private fun onSheetDismissed(showDialog: MutableState<Boolean>) {
    setSheetVisible(showDialog, false)
}

@Composable
private fun ConfirmButton(
    currentItem: State<ItemEntity?>, scope: CoroutineScope, repository: GotchaRepository,
    onDone: () -> Unit, showDialog: MutableState<Boolean>
) {
    TextButton(
        onClick = { confirmItem(showDialog, currentItem, scope, repository, onDone) }
    ) {
        Text(stringResource(R.string.confirm), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
    }
}

// Closes the dialog and, if the item is loaded, removes it before leaving the screen.
private fun confirmItem(
    showDialog: MutableState<Boolean>, item: State<ItemEntity?>, scope: CoroutineScope,
    repository: GotchaRepository, onDone: () -> Unit
) {
    setSheetVisible(showDialog, false)
    val entity = currentItem(item)
    // While the item is still null, Confirm only closes the sheet: nothing is deleted, onDone is
    // not called, and the screen stays open.
    if (entity != null) {
        // onDone runs only after deleteItem returns, so leaving the screen always follows the
        // removal.
        scope.launch {
            repository.deleteItem(entity)
            onDone()
        }
    }
}

/**
 * Cancel only hides the sheet and never reaches the repository.
 */
@Composable
private fun CancelButton(showDialog: MutableState<Boolean>) {
    TextButton(
        onClick = { setSheetVisible(showDialog, false) }
    ) {
        Text(stringResource(R.string.cancel), color = AppTheme.bodyText, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Stores the chosen pin and closes the picker in one step, so one selection both records the
 * position and dismisses the picker.
 */
private fun onPinSelected(pinId: MutableState<String>, showPositionPicker: MutableState<Boolean>, value: String) {
    setPinId(pinId, value)
    setPickerVisible(showPositionPicker, false)
}

private fun onPickerHidden(showPositionPicker: MutableState<Boolean>) {
    setPickerVisible(showPositionPicker, false)
}

private fun onSheetHidden(showConfirmSheet: MutableState<Boolean>) {
    setConfirmVisible(showConfirmSheet, false)
}

/**
 * zoom and offset are remembered inside this view, so each new showing starts at 1f and
 * Offset.Zero. fullScreenBoxContent receives the MutableState holders themselves, which lets it
 * change zoom and pan.
 */
@Composable
fun FullScreenImageView(image: Bitmap, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val zoom = remember { mutableStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        fullScreenBoxContent(zoom, offset, image, onDismiss, scope)
    }
}
