/*
 * Shows an edit screen for one stored space and keeps its editable fields in local Compose state.
 * The space is observed from the repository, and its name, tags and cover bitmap are copied into
 * that state once it arrives. A new cover from the camera or the gallery replaces the bitmap and
 * runs the image classifier. The classifier's results only fill a name or tag list that is still
 * blank. Saving passes the observed space with the local name, tags and any new cover to the
 * repository's update call in a coroutine, and then closes through onDismiss. The nullable state
 * fields also mean "not yet loaded", so a name typed before the space arrives is kept and not
 * overwritten.
 */
package com.example.gotcha_k3.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.gestures.detectTapGestures
import com.example.gotcha_k3.R
import com.example.gotcha_k3.data.GotchaRepository
import com.example.gotcha_k3.data.SettingsRepository
import com.example.gotcha_k3.service.ImageClassifierService
import com.example.gotcha_k3.service.ImageProcessingService
import com.example.gotcha_k3.ui.components.EditableTagsFlowView
import com.example.gotcha_k3.ui.components.rememberCameraCapture
import com.example.gotcha_k3.ui.components.rememberGalleryPicker
import com.example.gotcha_k3.ui.theme.AppTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 编辑蛋仓：上方封面 + 下方卡片；名称可改，标签可增删 */
@Composable
fun EditSpaceScreen(spaceId: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val repo = remember { GotchaRepository.getInstance(context) }
    val settingsRepo = remember { SettingsRepository.getInstance(context) }
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current

    // Stays null until the repository flow first emits. While it is null, hydration does nothing
    // and the save click returns early.
    val space by repo.observeSpace(spaceId).collectAsState(initial = null)

    var coverImage by remember { mutableStateOf<Bitmap?>(null) }
    var coverChanged by remember { mutableStateOf(false) }
    // Null here means "not hydrated yet", which is different from an empty string or an empty
    // list. The effect below only fills values that are still null.
    var name by remember { mutableStateOf<String?>(null) }
    var tags by remember { mutableStateOf<List<String>?>(null) }
    // True while a classifier coroutine runs. It drives both spinners and is passed to the tag
    // editor.
    var isClassifying by remember { mutableStateOf(false) }
    // While true, the save button is disabled, so the update cannot be started twice.
    var isSaving by remember { mutableStateOf(false) }
    val nameFocus = remember { FocusRequester() }

    // 进入时把已有数据 hydrate 到 state（仅初始化一次）
    LaunchedEffect(space?.id) {
        // The effect is keyed on the id. It runs again when the first emission turns null into a
        // space, but not on later emissions of the same space, and the null checks stop any later
        // run from overwriting edits.
        space?.let { s ->
            if (name == null) name = s.name
            if (tags == null) tags = s.tags
            if (coverImage == null) {
                // A null file leaves the cover empty. BitmapFactory.decodeFile also returns null
                // for a file it cannot decode, which likewise leaves the image area blank.
                val file = ImageProcessingService.fileFor(context, s.coverImagePath)
                if (file != null) coverImage = BitmapFactory.decodeFile(file.absolutePath)
            }
        }
    }

    // 进入页面 300ms 后让名称输入框获取焦点
    LaunchedEffect(Unit) {
        // The delay lets the first layout attach the text field's focusRequester. runCatching
        // swallows any exception requestFocus throws if the requester is not attached yet.
        delay(300)
        runCatching { nameFocus.requestFocus() }
    }

    // 拍/选新图后重新识别，只补全空的名称和标签
    fun reclassify(bitmap: Bitmap) {
        // Runs in the screen's remembered scope, so leaving the screen cancels classification.
        // Example: with name "Shelf" and tags null, a result with a suggested name and two tags
        // keeps "Shelf" and sets the two tags.
        scope.launch {
            isClassifying = true
            val result = ImageClassifierService.classify(context, bitmap)
            // isNullOrBlank treats a name of only spaces as empty, so a suggestion replaces it. A
            // null suggestion leaves the name unchanged.
            if (name.isNullOrBlank() && result.suggestedName != null) name = result.suggestedName
            // An empty list counts as missing. Deleting every tag and then taking a new photo lets
            // the classifier refill them.
            if (tags.isNullOrEmpty()) tags = result.tags
            isClassifying = false
        }
    }

    // 相机拍照
    val launchCamera = rememberCameraCapture { bmp ->
        if (bmp != null) { coverImage = bmp; coverChanged = true; reclassify(bmp) }
    }
    // 相册选图
    val pickGallery = rememberGalleryPicker { bmp ->
        if (bmp != null) { coverImage = bmp; coverChanged = true; reclassify(bmp) }
    }

    // Both panes are aligned inside one Box. The 45% cover at the top and the 64% card at the
    // bottom overlap by about 9% of the height, so the card's rounded top sits over the lower edge
    // of the cover. The close button is declared last, so it draws above both.
    Box(modifier = Modifier.fillMaxSize().background(AppTheme.background)) {
        // 上 45% 封面（全宽贴边，无圆角）
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.45f)
                .align(Alignment.TopCenter)
        ) {
            // Nothing is drawn while the bitmap is null, so only the screen background shows
            // there. Crop fills the area, keeps the aspect ratio and cuts off the overflow.
            coverImage?.let {
                Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }

            // 更换封面气泡按钮：点击展开下拉菜单 — 拍照 / 相册
            Box(
                modifier = Modifier.align(Alignment.BottomEnd).padding(end = 16.dp, bottom = 88.dp)
            ) {
                // Remembered inside this inner box, so the menu state belongs to the bubble only.
                var showPhotoMenu by remember { mutableStateOf(false) }
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(Color.Black.copy(alpha = 0.35f))
                        .clickable { showPhotoMenu = true }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Filled.Autorenew,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = Color.White
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(stringResource(R.string.change), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                    // Declared inside the bubble's Row, so the menu opens positioned at the
                    // bubble.
                    DropdownMenu(
                        expanded = showPhotoMenu,
                        onDismissRequest = { showPhotoMenu = false }
                    ) {
                        // Closes the menu first. The captured bitmap then comes back through the
                        // rememberCameraCapture callback above, which sets the cover and calls
                        // reclassify; a null bitmap changes nothing.
                        DropdownMenuItem(
                            text = { Text("") },
                            onClick = { showPhotoMenu = false; launchCamera() }
                        )
                        // Works the same way as the camera item, through the rememberGalleryPicker
                        // callback.
                        DropdownMenuItem(
                            text = { Text("") },
                            onClick = { showPhotoMenu = false; pickGallery() }
                        )
                    }
                }
            }
        }

        // 下 64% 卡片（顶部两角圆角），点击空白处收起键盘
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.64f)
                .align(Alignment.BottomCenter)
                .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                .background(AppTheme.cardBackground)
                .pointerInput(Unit) {
                    // Taps on the card that no child consumes hide the keyboard and clear focus.
                    // Keying pointerInput on Unit keeps one gesture detector for the life of the
                    // screen.
                    detectTapGestures(onTap = { keyboard?.hide(); focusManager.clearFocus() })
                }
        ) {
            // 标题
            Text(
                text = stringResource(R.string.edit_space),
                color = AppTheme.titleText,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 24.dp, top = 24.dp, bottom = 16.dp)
            )

            // weight(1f) gives the form whatever height is left after the title and the save
            // button. The form scrolls when there are many tags, and the button stays pinned below
            // it.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(stringResource(R.string.space_name), color = AppTheme.bodyText, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(8.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(AppTheme.fill)
                        .padding(horizontal = 16.dp, vertical = 12.dp)
                ) {
                    // Shows an empty string while the name is still null. Because the decoration
                    // box checks name itself, the placeholder also appears before hydration.
                    val nameText = name ?: ""
                    BasicTextField(
                        value = nameText,
                        onValueChange = { name = it },
                        modifier = Modifier.fillMaxWidth().focusRequester(nameFocus),
                        textStyle = TextStyle(color = AppTheme.titleText, fontSize = 16.sp),
                        cursorBrush = SolidColor(AppTheme.accent),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        singleLine = true,
                        decorationBox = { inner ->
                            if (name.isNullOrEmpty()) {
                                Text(
                                    stringResource(R.string.e_g_living_room_shelf),
                                    color = AppTheme.bodyText.copy(alpha = 0.6f),
                                    fontSize = 16.sp
                                )
                            }
                            inner()
                        }
                    )
                    // This spinner is drawn over the right end of the name field, which stays
                    // editable during classification.
                    if (isClassifying) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp).align(Alignment.CenterEnd),
                            color = AppTheme.primary,
                            strokeWidth = 2.dp
                        )
                    }
                }

                Spacer(Modifier.height(20.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.tags), color = AppTheme.bodyText, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.weight(1f))
                    // The same isClassifying flag shows a second spinner and a label beside the
                    // tags heading.
                    if (isClassifying) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(14.dp),
                            color = AppTheme.primary,
                            strokeWidth = 2.dp
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(stringResource(R.string.recognizing), color = AppTheme.bodyText, fontSize = 12.sp)
                    }
                }
                Spacer(Modifier.height(10.dp))
                // 标签：可增删
                EditableTagsFlowView(
                    tags ?: emptyList(),
                    { tags = it },
                    isClassifying
                )
                Spacer(Modifier.height(20.dp))
            }

            // 保存按钮（吸底）
            val saveEnabled = !name.isNullOrBlank() && !isSaving
            // Saving needs a non-blank name and no save in progress. When either check fails, the
            // button is drawn at 40% alpha and its clickable is disabled.
            val saveColor = if (saveEnabled) AppTheme.accent else AppTheme.accent.copy(alpha = 0.4f)
            Text(
                text = stringResource(R.string.save_changes),
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .padding(horizontal = 24.dp)
                    .padding(top = 12.dp, bottom = 16.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(saveColor)
                    .clickable(enabled = saveEnabled) {
                        // Does nothing until the space has been emitted. Every other field of the
                        // observed space is kept; the cover is replaced only when a new photo was
                        // taken or picked. A null name or null tags are saved as empty values.
                        val s = space ?: return@clickable
                        keyboard?.hide()
                        // Set synchronously before the coroutine starts, so the button stays
                        // disabled for the whole update.
                        isSaving = true
                        scope.launch {
                            repo.updateSpace(s, name ?: "", tags ?: emptyList(), if (coverChanged) coverImage else null)
                            // Runs only after updateSpace returns. The flag is reset and the
                            // screen closes once the write has finished.
                            isSaving = false
                            // The close button at the top left calls the same onDismiss without
                            // this write, so any unsaved edits are dropped.
                            onDismiss()
                        }
                    }
                    .padding(vertical = 16.dp),
                textAlign = TextAlign.Center
            )
        }

        // ✕ 关闭
        IconButton(
            onClick = onDismiss,
            modifier = Modifier
                .statusBarsPadding()
                .padding(start = 12.dp, top = 8.dp)
                .size(36.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.3f))
                .align(Alignment.TopStart)
        ) { Text("") }
    }
}
