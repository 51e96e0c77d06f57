/*
 * Form for a new space: a cover photo (handed on from the Spaces tab, or taken with the camera or
 * chosen from the photo library here), a name and tags. Done saves it through saveNewSpace, which
 * stores the cover file and thumbnail, then closes the screen.
 */
package com.example.gotcha_k3.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.gotcha_k3.R
import com.example.gotcha_k3.data.GotchaRepository
import com.example.gotcha_k3.ui.components.EditableTagsFlowView
import com.example.gotcha_k3.ui.components.rememberCameraCapture
import com.example.gotcha_k3.ui.components.rememberGalleryPicker
import com.example.gotcha_k3.ui.theme.AppTheme
import kotlinx.coroutines.launch

/**
 * The screen keeps its form state in remembered state. prefillImage only seeds the cover on the
 * first composition, so a later change to the argument does not replace a cover that is already
 * showing.
 */
@Composable
fun CreateSpaceScreen(prefillImage: Bitmap?, onBack: () -> Unit) {
    val context = LocalContext.current
    // remember makes getInstance run once while the screen stays in composition, not on every
    // recomposition.
    val repository = remember { GotchaRepository.getInstance(context) }
    // This scope belongs to the composition, so a save launched in it is cancelled if the screen
    // leaves composition before the save finishes.
    val scope = rememberCoroutineScope()
    val spaceName = remember { mutableStateOf("") }
    val tags = remember { mutableStateOf(listOf<String>()) }
    val coverImage = remember { mutableStateOf(prefillImage) }
    // isSaving keeps Done disabled while a save is running, so repeated taps cannot start a second
    // save.
    val isSaving = remember { mutableStateOf(false) }
    // A cancelled pick keeps the current cover.
    val openCamera = rememberCameraCapture { bitmap -> bitmap?.let { coverImage.value = it } }
    val openGallery = rememberGalleryPicker { bitmap -> bitmap?.let { coverImage.value = it } }

    Column(
        Modifier.fillMaxSize().background(AppTheme.background).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text(stringResource(R.string.cancel)) }
            Text(
                stringResource(R.string.new_space_2), color = AppTheme.titleText, fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f),
            )
            // Done is enabled only when the name has non-blank text and no save is running, so a
            // name of "  " keeps it off. isSaving is set inside the click handler, before the
            // coroutine starts, so the button is disabled at the next recomposition. saveNewSpace
            // gets the state holders rather than their values, so it reads the current name, tags
            // and cover and can update isSaving. It also gets onBack to close the screen.
            TextButton(
                enabled = spaceName.value.isNotBlank() && !isSaving.value,
                onClick = {
                    isSaving.value = true
                    scope.launch { saveNewSpace(repository, onBack, spaceName, tags, coverImage, isSaving) }
                },
            ) { Text(stringResource(R.string.done)) }
        }
        // The frame is 1.6 times as wide as it is tall, so 320dp wide gives 200dp tall. Crop fills
        // the frame and trims whatever part of the photo falls outside that ratio.
        Box(
            Modifier.fillMaxWidth().aspectRatio(1.6f).clip(RoundedCornerShape(12.dp)).background(AppTheme.fillSecondary),
            contentAlignment = Alignment.Center,
        ) {
            // The value is copied into a local val because a MutableState's value cannot be
            // smart-cast to non-null, and Image needs a non-null Bitmap.
            val cover = coverImage.value
            if (cover != null) {
                Image(cover.asImageBitmap(), stringResource(R.string.space), Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                Text(stringResource(R.string.no_space_image_yet), color = AppTheme.bodyText)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // These buttons only open the pickers. Their results reach coverImage through the
            // callbacks above, which ignore a null result.
            OutlinedButton(onClick = openCamera) { Text(stringResource(R.string.camera)) }
            OutlinedButton(onClick = openGallery) { Text(stringResource(R.string.photo_library)) }
        }
        // The text typed here is what Done's enabled check tests for blankness.
        OutlinedTextField(
            value = spaceName.value,
            onValueChange = { spaceName.value = it },
            label = { Text(stringResource(R.string.space_name)) },
            placeholder = { Text(stringResource(R.string.e_g_living_room_shelf)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Text(stringResource(R.string.tags), color = AppTheme.bodyText)
        // Each edit replaces the whole tag list in state, and that list is what Done passes on to
        // be saved with the space.
        EditableTagsFlowView(tags = tags.value, onTagsChange = { tags.value = it })
    }
}
