/*
 * The bottom sheet a selected pin opens on the space detail screen: the pin's name (renamed on
 * Done), the items stored at the pin as PinItemCards, a button that adds a new item at the pin,
 * and the unlinked items, which can be selected and assigned to the pin.
 */
package com.example.gotcha_k3.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.Image
import com.example.gotcha_k3.R
import com.example.gotcha_k3.ui.components.rememberBitmap
import com.example.gotcha_k3.data.GotchaRepository
import com.example.gotcha_k3.data.db.ItemEntity
import com.example.gotcha_k3.ui.theme.AppDimens
import com.example.gotcha_k3.ui.theme.AppTheme
import kotlinx.coroutines.launch

/** onOpenItem gets (itemId, pinId); an empty itemId asks for a new item at the pin. */
@Composable
fun PinItemsSheet(pinId: String, onDismiss: () -> Unit, onOpenItem: (String, String) -> Unit) {
    val context = LocalContext.current
    val repo = remember { GotchaRepository.getInstance(context) }
    val scope = rememberCoroutineScope()
    val haptics = LocalHapticFeedback.current
    // The three flows are collected as state, so the sheet redraws whenever the pin, its items or
    // the unlinked items change in the repository. The pin starts null until the first value
    // arrives.
    val pin by repo.observePin(pinId).collectAsState(initial = null)
    val items by repo.observeItemsForPin(pinId).collectAsState(initial = emptyList())
    val unlinked by repo.observeUnlinkedItems().collectAsState(initial = emptyList())
    // A null draft means no edit is in progress and the field shows the stored name. Both holders
    // are keyed on pinId, so opening another pin starts with no draft and no selection.
    val nameDraft = remember(pinId) { mutableStateOf<String?>(null) }
    // The selection is an immutable set replaced on each toggle, so every change is a state write
    // that recomposes the checkboxes and the Confirm button.
    val selectedIds = remember(pinId) { mutableStateOf(setOf<String>()) }

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = AppTheme.background) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = nameDraft.value ?: pin?.name.orEmpty(),
                    onValueChange = { nameDraft.value = it },
                    label = { Text(stringResource(R.string.name)) },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
                // Done does nothing until the pin has loaded. The draft is set back to null only
                // after renamePinFromDraft, which is handed the draft holder, has returned, so the
                // field then follows the stored name again.
                TextButton(onClick = {
                    val entity = pin ?: return@TextButton
                    scope.launch { renamePinFromDraft(repo, entity, nameDraft); nameDraft.value = null }
                }) { Text(stringResource(R.string.done)) }
            }
            // The count comes from the observed item list, the same list the row below draws.
            Text(stringResource(R.string.contains_arg_items, items.size), color = AppTheme.bodyText)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keying cards by item id keeps each card's state with its item when the list
                // reorders or shrinks.
                items(items, key = { it.id }) { item ->
                    Box(Modifier.width(96.dp)) { PinItemCard(item = item, onOpen = { onOpenItem(item.id, pinId) }) }
                }
            }
            Button(onClick = { onOpenItem("", pinId) }) { Text(stringResource(R.string.new_item)) }
            if (unlinked.isNotEmpty()) {
                Text(stringResource(R.string.unassigned), color = AppTheme.bodyText)
                unlinked.forEach { item ->
                    Row(
                        Modifier.fillMaxWidth().clickable {
                            // Tapping a selected item removes it from the set, and tapping an
                            // unselected one adds it.
                            selectedIds.value = if (item.id in selectedIds.value) selectedIds.value - item.id else selectedIds.value + item.id
                        },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onCheckedChange is null, so the checkbox only displays the state. The
                        // row's clickable is the single toggle, and a tap on the box reaches it
                        // without toggling twice.
                        Checkbox(checked = item.id in selectedIds.value, onCheckedChange = null)
                        Text(item.name, color = AppTheme.titleText)
                    }
                }
                // Confirm is enabled only with at least one item selected. assignUnlinkedItems
                // receives both a lambda that empties the selection and the selection holder
                // itself.
                Button(
                    enabled = selectedIds.value.isNotEmpty(),
                    onClick = { scope.launch { assignUnlinkedItems(repo, pinId, haptics, { selectedIds.value = emptySet() }, selectedIds) } },
                ) { Text(stringResource(R.string.confirm)) }
            }
        }
    }
}

/** A square card with the item's thumbnail (or a grey placeholder) and its name below. */
@Composable
fun PinItemCard(item: ItemEntity, onOpen: () -> Unit) {
    // clip comes before background and clickable, so the card fill and the press ripple both stay
    // inside the rounded corners.
    Column(Modifier.clip(RoundedCornerShape(AppDimens.cornerRadius)).background(AppTheme.cardBackground).clickable(onClick = onOpen)) {
        val thumb = rememberBitmap(item.thumbnailData)
        // fillMaxWidth with aspectRatio(1f) makes the image area a square as wide as the card,
        // 96dp in the sheet's row. When no bitmap is decoded, only the fillSecondary background
        // shows.
        Box(Modifier.fillMaxWidth().aspectRatio(1f).background(AppTheme.fillSecondary)) {
            if (thumb != null) Image(thumb, item.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        // One line with an ellipsis means a long name cannot make its card taller than the others.
        Text(item.name, maxLines = 1, overflow = TextOverflow.Ellipsis, color = AppTheme.titleText, modifier = Modifier.padding(6.dp))
    }
}
