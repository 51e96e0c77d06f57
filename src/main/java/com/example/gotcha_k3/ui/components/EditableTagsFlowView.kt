/*
 * Shows a list of string tags as wrapping chips and lets the user rename, reorder, delete and add
 * tags in place. The caller owns the tag list. Each change is built as a new list and passed to
 * onTagsChange, and the view keeps only which chip is in which mode plus the text being typed.
 * EditableTagsFlowView picks a plain, editing or reordering chip for each index, then adds either
 * an add button or an input chip at the end. The private chip composables only draw themselves and
 * pass clicks upward. Starting a rename, a reorder or an add first calls the local finishAllModes,
 * which commits any pending rename or addition before the new mode begins.
 */
package com.example.gotcha_k3.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.gotcha_k3.R
import com.example.gotcha_k3.ui.theme.AppTheme

/**
 * Renaming and reordering are tracked by list position, so the stored indices only make sense
 * against the current tags. The delete handler shifts or clears them when the list shrinks.
 * onBeginEditing fires when a rename or an add starts, not when reordering starts.
 */
@Composable
fun EditableTagsFlowView(
    tags: List<String>,
    onTagsChange: (List<String>) -> Unit,
    isClassifying: Boolean = false,
    onBeginEditing: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // 编辑状态
    var editIndex by remember { mutableStateOf<Int?>(null) }
    // Draft text for the chip at editIndex. It is filled from the tag on tap and copied into the
    // list only on commit, so typing alone never calls onTagsChange.
    var editText by remember { mutableStateOf("") }

    // 排序状态
    var reorderIndex by remember { mutableStateOf<Int?>(null) }

    // 添加状态
    var isAdding by remember { mutableStateOf(false) }
    // Draft text for a new tag, used while isAdding is true and reset to empty whenever adding
    // ends, whether it was committed or cancelled.
    var newTagText by remember { mutableStateOf("") }

    // Closes whatever mode is open. It commits a rename or an addition under the same rules as the
    // chips' own commit handlers, and drops reorder mode without reporting anything, since each
    // move was already reported when it happened.
    fun finishAllModes() {
        // 提交编辑
        val eIndex = editIndex
        if (eIndex != null) {
            // Surrounding whitespace is removed, and a blank result keeps the old name instead of
            // clearing the tag.
            val trimmed = editText.trim()
            // The bound check guards against an editIndex left over from a longer list.
            if (trimmed.isNotEmpty() && eIndex < tags.size) {
                // The tag's own slot is excluded. In ["a", "b"], renaming "a" to " a " is accepted
                // as "a", while renaming it to "b" is rejected and the list stays as it was.
                val duplicate = tags.withIndex()
                    .filter { it.index != eIndex }
                    .any { it.value == trimmed }
                if (!duplicate) {
                    val newTags = tags.toMutableList()
                    newTags[eIndex] = trimmed
                    onTagsChange(newTags)
                }
            }
        }
        // The edit state is cleared whether or not the rename was accepted, so a rejected name is
        // dropped without notice.
        editIndex = null
        editText = ""
        // 结束排序
        reorderIndex = null
        // 提交新增
        if (isAdding) {
            val trimmed = newTagText.trim()
            // The duplicate check is an exact, case-sensitive match on the trimmed text. With
            // ["Cat"], " Cat " is ignored and "cat" is added at the end.
            if (trimmed.isNotEmpty() && !tags.contains(trimmed)) {
                onTagsChange(tags + trimmed)
            }
        }
        isAdding = false
        newTagText = ""
    }

    // 用 FlowRow 实现自动换行（类似 FlowLayout）
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // 现有标签
        tags.forEachIndexed { index, tag ->
            if (editIndex == index) {
                // Replaces the tag at editIndex with a text field. Its onCommit repeats the rename
                // rule from finishAllModes, so the keyboard's Done action, the check icon and loss
                // of focus all commit the same way.
                EditingChip(
                    text = editText,
                    onTextChange = { editText = it },
                    onCommit = {
                        val trimmed = editText.trim()
                        if (trimmed.isNotEmpty() && index < tags.size) {
                            val duplicate = tags.filterIndexed { i, _ -> i != index }
                                .any { it == trimmed }
                            if (!duplicate) {
                                val newTags = tags.toMutableList()
                                newTags[index] = trimmed
                                onTagsChange(newTags)
                            }
                        }
                        editIndex = null
                        editText = ""
                    }
                )
            } else if (reorderIndex == index) {
                // A move swaps the tag with its neighbour, then moves reorderIndex along with it
                // so the highlight stays on the same tag. With [x, y, z] and reorderIndex 1,
                // moving left reports [y, x, z] and sets reorderIndex to 0. canMoveLeft and
                // canMoveRight keep index - 1 and index + 1 inside the list, because the arrows
                // are disabled at the ends.
                ReorderingChip(
                    tag = tag,
                    canMoveLeft = index > 0,
                    canMoveRight = index < tags.size - 1,
                    onMoveLeft = {
                        val newTags = tags.toMutableList()
                        val moved = newTags[index]
                        newTags[index] = newTags[index - 1]
                        newTags[index - 1] = moved
                        onTagsChange(newTags)
                        reorderIndex = index - 1
                    },
                    onMoveRight = {
                        val newTags = tags.toMutableList()
                        val moved = newTags[index]
                        newTags[index] = newTags[index + 1]
                        newTags[index + 1] = moved
                        onTagsChange(newTags)
                        reorderIndex = index + 1
                    },
                    onDone = { reorderIndex = null }
                )
            } else {
                // Only chips not in a mode show a delete icon, so the deleted index never equals
                // editIndex or reorderIndex. A tap first runs finishAllModes, so another chip's
                // draft is committed, then fills the draft from this tag. A long press does the
                // same before entering reorder mode.
                TagChip(
                    tag = tag,
                    onDelete = {
                        val newTags = tags.toMutableList()
                        newTags.removeAt(index)
                        onTagsChange(newTags)
                        reorderIndex = if (reorderIndex != null && reorderIndex!! > index) {
                            // A reorder on a later chip shifts down by one to stay on the same
                            // tag: reorderIndex 3 becomes 2 after deleting index 1. A reorder on
                            // an earlier chip is closed instead.
                            reorderIndex!! - 1
                        } else {
                            null
                        }
                        editIndex = if (editIndex != null && editIndex!! > index) {
                            // Edit mode follows the same rule, so a rename on a later chip keeps
                            // its draft text and moves with its tag.
                            editIndex!! - 1
                        } else {
                            null
                        }
                    },
                    onTap = {
                        // 结束所有其他编辑模式
                        finishAllModes()
                        editText = tags[index]
                        editIndex = index
                        onBeginEditing()
                    },
                    onLongPress = {
                        finishAllModes()
                        reorderIndex = index
                    }
                )
            }
        }

        // "+" 按钮 / Adding chip
        if (isAdding) {
            // Shown in place of the add button while adding. Its commit applies the same trimmed,
            // no-duplicate rule as finishAllModes, and cancel drops the draft without reporting
            // anything.
            AddingChip(
                text = newTagText,
                onTextChange = { newTagText = it },
                onCommit = {
                    val trimmed = newTagText.trim()
                    if (trimmed.isNotEmpty() && !tags.contains(trimmed)) {
                        // tags + trimmed builds a new list with the tag appended at the end, so
                        // the caller's list is not modified.
                        onTagsChange(tags + trimmed)
                    }
                    newTagText = ""
                    isAdding = false
                },
                onCancel = {
                    isAdding = false
                    newTagText = ""
                }
            )
        } else {
            // Starting an add commits any open rename and ends reorder mode before the input chip
            // appears.
            AddTagButton(
                onClick = {
                    finishAllModes()
                    isAdding = true
                    onBeginEditing()
                }
            )
        }
    }
}

/**
 * Plain chip. A tap and a long press on its body go to onTap and onLongPress, while the small
 * cancel icon has its own click target for onDelete.
 */
@Composable
private fun TagChip(
    tag: String,
    onDelete: () -> Unit,
    onTap: () -> Unit,
    onLongPress: () -> Unit
) {
    // clip comes before background and combinedClickable, so both the fill and the press ripple
    // follow the capsule shape. padding comes last, so the whole padded area responds to touches.
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(AppTheme.fill)
            .combinedClickable(
                onClick = onTap,
                onLongClick = onLongPress
            )
            .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = tag,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            color = AppTheme.titleText
        )
        // indication = null removes the press feedback on this icon. The remembered interaction
        // source survives recomposition for this clickable.
        Icon(
            imageVector = Icons.Filled.Cancel,
            contentDescription = "remove",
            tint = AppTheme.bodyText.copy(alpha = 0.5f),
            modifier = Modifier
                .padding(start = 4.dp)
                .size(14.dp)
                .clickable(
                    indication = null,
                    interactionSource = remember { MutableInteractionSource() },
                    onClick = onDelete
                )
        )
    }
}

/**
 * Highlighted chip for the tag being reordered. The arrows report moves, and the check icon only
 * ends reorder mode without changing the list.
 */
@Composable
private fun ReorderingChip(
    tag: String,
    canMoveLeft: Boolean,
    canMoveRight: Boolean,
    onMoveLeft: () -> Unit,
    onMoveRight: () -> Unit,
    onDone: () -> Unit
) {
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(AppTheme.primary.copy(alpha = 0.12f))
            .border(1.5.dp, AppTheme.primary.copy(alpha = 0.4f), CircleShape)
            .padding(horizontal = 12.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // When a move is impossible, the arrow is both dimmed and disabled with clickable(enabled
        // = ...), so onMoveLeft is never called for the first tag.
        Icon(
            imageVector = Icons.Filled.ChevronLeft,
            contentDescription = "left",
            tint = if (canMoveLeft) AppTheme.primary else AppTheme.bodyText.copy(alpha = 0.25f),
            modifier = Modifier
                .size(16.dp)
                .clickable(enabled = canMoveLeft, onClick = onMoveLeft)
        )
        Text(
            text = tag,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            color = AppTheme.primary,
            modifier = Modifier.padding(horizontal = 6.dp)
        )
        // Likewise, onMoveRight cannot be triggered for the last tag.
        Icon(
            imageVector = Icons.Filled.ChevronRight,
            contentDescription = "right",
            tint = if (canMoveRight) AppTheme.primary else AppTheme.bodyText.copy(alpha = 0.25f),
            modifier = Modifier
                .size(16.dp)
                .clickable(enabled = canMoveRight, onClick = onMoveRight)
        )
        Icon(
            imageVector = Icons.Filled.CheckCircle,
            contentDescription = "done",
            tint = AppTheme.primary,
            modifier = Modifier
                .padding(start = 6.dp)
                .size(16.dp)
                .clickable(onClick = onDone)
        )
    }
}

/**
 * Inline rename field for one chip. All three ways of finishing go to the single onCommit supplied
 * by the parent.
 */
@Composable
private fun EditingChip(
    text: String,
    onTextChange: (String) -> Unit,
    onCommit: () -> Unit
) {
    val focusRequester = remember { FocusRequester() }
    // The field reports "not focused" once as it is attached, before it takes focus; only a loss
    // of focus it had counts as leaving.
    var hadFocus by remember { mutableStateOf(false) }

    // LaunchedEffect(Unit) runs once when the chip enters composition. Focus moves to the field as
    // soon as editing starts, and recomposition does not request it again.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(AppTheme.primary.copy(alpha = 0.1f))
            .border(1.dp, AppTheme.primary, CircleShape)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // onFocusChanged calls onCommit when the field loses the focus it had, so moving focus
        // away ends editing. widthIn keeps the field between 50 and 120 dp, and singleLine
        // keeps long names on one line inside the chip.
        BasicTextField(
            value = text,
            onValueChange = onTextChange,
            modifier = Modifier
                .widthIn(min = 50.dp, max = 120.dp)
                .focusRequester(focusRequester)
                .onFocusChanged { if (it.isFocused) hadFocus = true else if (hadFocus) onCommit() },
            textStyle = TextStyle(fontSize = 15.sp, color = AppTheme.titleText),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { onCommit() }),
            singleLine = true,
            cursorBrush = SolidColor(AppTheme.accent),
            decorationBox = { innerTextField ->
                if (text.isEmpty()) {
                    // The hint is drawn only while the draft is empty. innerTextField is still
                    // called afterwards, so the cursor and typed input remain visible.
                    Text(
                        text = stringResource(R.string.tag_name),
                        fontSize = 15.sp,
                        color = AppTheme.bodyText
                    )
                }
                innerTextField()
            }
        )
        // Same commit as the Done action and focus loss.
        Icon(
            imageVector = Icons.Filled.CheckCircle,
            contentDescription = "ok",
            tint = AppTheme.primary,
            modifier = Modifier
                .padding(start = 4.dp)
                .size(18.dp)
                .clickable(onClick = onCommit)
        )
    }
}

/**
 * Input chip for a new tag. It works like EditingChip but adds a cancel icon and uses a different
 * placeholder string resource.
 */
@Composable
private fun AddingChip(
    text: String,
    onTextChange: (String) -> Unit,
    onCommit: () -> Unit,
    onCancel: () -> Unit
) {
    val focusRequester = remember { FocusRequester() }
    // The field reports "not focused" once as it is attached, before it takes focus; only a loss
    // of focus it had counts as leaving.
    var hadFocus by remember { mutableStateOf(false) }

    // Runs once on entry, so the new field takes focus as soon as the add button is pressed.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(AppTheme.fill)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // As with the rename field, the keyboard's Done action, the check icon and loss of focus
        // all reach the same onCommit.
        BasicTextField(
            value = text,
            onValueChange = onTextChange,
            modifier = Modifier
                .widthIn(min = 60.dp, max = 120.dp)
                .focusRequester(focusRequester)
                .onFocusChanged { if (it.isFocused) hadFocus = true else if (hadFocus) onCommit() },
            textStyle = TextStyle(fontSize = 15.sp, color = AppTheme.titleText),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { onCommit() }),
            singleLine = true,
            cursorBrush = SolidColor(AppTheme.accent),
            decorationBox = { innerTextField ->
                if (text.isEmpty()) {
                    Text(
                        text = stringResource(R.string.new_tag),
                        fontSize = 15.sp,
                        color = AppTheme.bodyText
                    )
                }
                innerTextField()
            }
        )
        Icon(
            imageVector = Icons.Filled.CheckCircle,
            contentDescription = "ok",
            tint = AppTheme.primary,
            modifier = Modifier
                .padding(start = 4.dp)
                .size(18.dp)
                .clickable(onClick = onCommit)
        )
        // Cancel calls only onCancel, which leaves adding mode and clears the draft.
        Icon(
            imageVector = Icons.Filled.Cancel,
            contentDescription = "cancel",
            tint = AppTheme.bodyText.copy(alpha = 0.5f),
            modifier = Modifier
                .padding(start = 4.dp)
                .size(18.dp)
                .clickable(onClick = onCancel)
        )
    }
}

/**
 * Entry button shown when not adding. It only passes the click upward, and the parent decides what
 * starting an add does.
 */
@Composable
private fun AddTagButton(onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(AppTheme.primary.copy(alpha = 0.1f))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // contentDescription is null because the text beside the icon already labels the button.
        Icon(
            imageVector = Icons.Filled.Add,
            contentDescription = null,
            tint = AppTheme.primary,
            modifier = Modifier.size(12.dp)
        )
        Text(
            text = stringResource(R.string.add),
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            color = AppTheme.primary,
            modifier = Modifier.padding(start = 4.dp)
        )
    }
}
