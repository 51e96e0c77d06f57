/*
 * Keeps a create-item screen's state in Compose state holders that the caller creates and passes
 * in, and reads or writes them through small wrappers. When a photo arrives through onPhotoPicked
 * or onPhotoCaptured, the bitmap is stored and the picking flag is set. Then, if there is no item
 * id and the ready flag is true, the name, tags and notes are cleared and classification starts in
 * a coroutine. Classification writes its suggestions only into fields that are still empty.
 */
package com.example.gotcha_k3.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.gotcha_k3.service.ImageClassifierService
import kotlinx.coroutines.launch

/**
 * Each wrapper below only reads or writes the value of the holder it is given, so any composable
 * that observes the same holder sees the change.
 */
private fun readExpanded(isExpandedState: MutableState<Boolean>): Boolean {
    return isExpandedState.value
}

private fun setExpanded(isExpandedState: MutableState<Boolean>, value: Boolean) {
    isExpandedState.value = value
}

private fun readClassifying(isClassifyingState: MutableState<Boolean>): Boolean {
    return isClassifyingState.value
}

private fun setClassifying(isClassifyingState: MutableState<Boolean>, value: Boolean) {
    isClassifyingState.value = value
}

private fun readVisible(isVisibleState: MutableState<Boolean>): Boolean {
    return isVisibleState.value
}

fun setVisible(isVisibleState: MutableState<Boolean>, value: Boolean) {
    isVisibleState.value = value
}

fun readBitmap(bitmapState: MutableState<Bitmap?>): Bitmap? {
    return bitmapState.value
}

fun readFlagPicking(pickingState: MutableState<Boolean>): Boolean {
    return pickingState.value
}

private fun setPicking(pickingState: MutableState<Boolean>, value: Boolean) {
    pickingState.value = value
}

fun readItemName(itemNameState: MutableState<String>): String {
    return itemNameState.value
}

fun readTags(tagsState: MutableState<List<String>>): List<String> {
    return tagsState.value
}

fun readNotes(notesState: MutableState<String>): String {
    return notesState.value
}

fun readLocation(locationState: MutableState<String>): String {
    return locationState.value
}

private fun readIsEditing(isEditingState: MutableState<Boolean>): Boolean {
    return isEditingState.value
}

private fun setEditing(isEditingState: MutableState<Boolean>, value: Boolean) {
    isEditingState.value = value
}

private fun readDirty(isDirtyState: MutableState<Boolean>): Boolean {
    return isDirtyState.value
}

private fun setDirty(isDirtyState: MutableState<Boolean>, value: Boolean) {
    isDirtyState.value = value
}

private fun readConfirmShown(confirmShownState: MutableState<Boolean>): Boolean {
    return confirmShownState.value
}

private fun setConfirmShown(confirmShownState: MutableState<Boolean>, value: Boolean) {
    confirmShownState.value = value
}

private fun readMenuShown(menuShownState: MutableState<Boolean>): Boolean {
    return menuShownState.value
}

private fun setMenuShown(menuShownState: MutableState<Boolean>, value: Boolean) {
    menuShownState.value = value
}

// Runs the classifier on the image and fills only the fields that are still empty.
private fun classifyImage(
    scope: kotlinx.coroutines.CoroutineScope,
    context: android.content.Context,
    isClassifyingState: MutableState<Boolean>,
    itemNameState: MutableState<String>,
    tagsState: MutableState<List<String>>,
    notesState: MutableState<String>,
    bitmap: Bitmap,
) {
    // The work is launched in the given scope, so this function returns before any field is
    // filled; the classifying flag is true from this line until the end of the block.
    scope.launch {
        setClassifying(isClassifyingState, true)
        val result = ImageClassifierService.classify(context, bitmap)
        // A suggested name is applied only when it is non-null and the current name is empty, so a
        // name of "" takes the suggestion but text already typed is kept.
        result.suggestedName?.let { name ->
            if (readItemName(itemNameState).isEmpty()) {
                setItemName(itemNameState, name)
            }
        }
        // Tags are replaced as a whole list and only when none exist; the result's tags are never
        // merged with existing ones.
        if (readTags(tagsState).isEmpty()) {
            setTags(tagsState, result.tags)
        }
        // Recognized text goes into notes under the same rule as the name: it must be non-null and
        // the notes must be empty.
        result.recognizedText?.let { text ->
            if (readNotes(notesState).isEmpty()) {
                setNotes(notesState, text)
            }
        }
        setClassifying(isClassifyingState, false)
    }
}

// Clears the suggested fields and classifies again, but only when no item id is given
// and the ready flag is set.
private fun reclassifyImage(
    itemId: String?,
    readyState: State<Boolean>,
    tagsState: MutableState<List<String>>,
    itemNameState: MutableState<String>,
    notesState: MutableState<String>,
    scope: kotlinx.coroutines.CoroutineScope,
    context: android.content.Context,
    isClassifyingState: MutableState<Boolean>,
    bitmap: Bitmap,
) {
    // With a non-null item id or a false ready flag, nothing is cleared and no classification
    // runs.
    if (itemId == null && isReady(readyState)) {
        // Clearing all three fields first makes the emptiness checks in classifyImage pass, so
        // suggestions for a new photo replace values left over from an earlier one.
        setTags(tagsState, emptyList())
        setItemName(itemNameState, "")
        setNotes(notesState, "")
        classifyImage(scope, context, isClassifyingState, itemNameState, tagsState, notesState, bitmap)
    }
}

/**
 * A null bitmap returns at once and changes no state. Otherwise the bitmap and picking flag are
 * set whether or not classification then runs.
 */
fun onPhotoPicked(
    bitmapState: MutableState<Bitmap?>,
    flagPickingState: MutableState<Boolean>,
    itemId: String?,
    readyState: State<Boolean>,
    tagsState: MutableState<List<String>>,
    itemNameState: MutableState<String>,
    notesState: MutableState<String>,
    scope: kotlinx.coroutines.CoroutineScope,
    context: android.content.Context,
    isClassifyingState: MutableState<Boolean>,
    picked: Bitmap?,
) {
    if (picked == null) return
    setBitmap(bitmapState, picked)
    setPicking(flagPickingState, true)
    reclassifyImage(itemId, readyState, tagsState, itemNameState, notesState, scope, context, isClassifyingState, picked)
}

/**
 * Follows the same steps as onPhotoPicked, so a captured photo and a picked one reach the same
 * state.
 */
fun onPhotoCaptured(
    bitmapState: MutableState<Bitmap?>,
    flagPickingState: MutableState<Boolean>,
    itemId: String?,
    readyState: State<Boolean>,
    tagsState: MutableState<List<String>>,
    itemNameState: MutableState<String>,
    notesState: MutableState<String>,
    scope: kotlinx.coroutines.CoroutineScope,
    context: android.content.Context,
    isClassifyingState: MutableState<Boolean>,
    captured: Bitmap?,
) {
    if (captured == null) return
    setBitmap(bitmapState, captured)
    setPicking(flagPickingState, true)
    reclassifyImage(itemId, readyState, tagsState, itemNameState, notesState, scope, context, isClassifyingState, captured)
}
