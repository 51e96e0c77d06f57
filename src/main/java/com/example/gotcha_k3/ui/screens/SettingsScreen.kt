/*
 * Builds the settings screen in Jetpack Compose. It reads the appearance, language and offline
 * recognition settings from SettingsRepository as state, and each tap writes changes back through
 * a coroutine. Each group is a titled card drawn by SettingsSection, and SettingsRow and
 * SettingsIconBox give the rows and icon tiles a shared look. The feedback row passes a prefilled
 * mail intent to sendFeedbackEmail, which calls back to open a copy-address dialog when no mail
 * app accepts it. applyAppLocale is a standalone helper that turns an AppLanguage into a locale
 * list for AppCompat.
 */
package com.example.gotcha_k3.ui.screens

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Brightness4
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.UnfoldMore
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.os.LocaleListCompat
import com.example.gotcha_k3.R
import com.example.gotcha_k3.data.AppAppearance
import com.example.gotcha_k3.data.AppLanguage
import com.example.gotcha_k3.data.SettingsRepository
import com.example.gotcha_k3.ui.theme.AppDimens
import com.example.gotcha_k3.ui.theme.AppTheme
import kotlinx.coroutines.launch

/**
 * The caller supplies only onOpenLocalBackup for navigation; every settings read and write goes
 * through the repository directly. OptIn is needed because TopAppBar is an experimental Material 3
 * API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onOpenLocalBackup: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one repository reference across recompositions, so getInstance is not called
    // again on each recomposition.
    val repository = remember { SettingsRepository.getInstance(context) }
    // Writes launched from this scope are tied to the screen's composition and are cancelled when
    // it leaves composition.
    val scope = rememberCoroutineScope()

    // The initial values show only until each flow first emits. Offline recognition starts as on,
    // so the switch can briefly show on before a stored off value arrives.
    val appearance by repository.appearance.collectAsState(initial = AppAppearance.SYSTEM)
    val languageRaw by repository.languageRaw.collectAsState(initial = AppLanguage.SYSTEM.rawValue)
    val offlineOcr by repository.isOfflineOCREnabled.collectAsState(initial = true)
    // Set only by the sendFeedbackEmail fallback, and cleared by either dialog button or by
    // dismissing the dialog.
    var showFeedbackDialog by remember { mutableStateOf(false) }
    var languageMenuExpanded by remember { mutableStateOf(false) }
    // Read anew on every recomposition rather than remembered.
    val systemLanguage = AppLanguage.systemLanguage(context)
    // The language the picker treats as current comes from the stored raw value and the system
    // language together, not from the raw value alone.
    val selectedLanguage = AppLanguage.effectiveDisplayLanguage(languageRaw, systemLanguage)
    val explicitLanguages = AppLanguage.explicitCases

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent, scrolledContainerColor = Color.Transparent),
            )
        },
        containerColor = AppTheme.background,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(bottom = 40.dp),
        ) {
            Text(
                text = stringResource(R.string.settings),
                color = AppTheme.titleText,
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = 16.dp).padding(top = 8.dp),
            )
            Spacer(Modifier.height(16.dp))

            // Privacy badge.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .fillMaxWidth()
                    .shadow(6.dp, RoundedCornerShape(AppDimens.cornerRadius), spotColor = AppTheme.cardShadowColor)
                    .clip(RoundedCornerShape(AppDimens.cornerRadius))
                    .background(AppTheme.cardBackground)
                    .padding(16.dp),
            ) {
                SettingsIconBox(Icons.Filled.Lock, large = true)
                Spacer(Modifier.width(14.dp))
                Column {
                    Text(stringResource(R.string.privacy_first), color = AppTheme.titleText, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    Text(stringResource(R.string.data_stays_on_your_device_and_is_never_uploaded), color = AppTheme.bodyText, fontSize = 15.sp)
                }
            }
            Spacer(Modifier.height(24.dp))

            SettingsSection(stringResource(R.string.appearance)) {
                Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        SettingsIconBox(Icons.Filled.Brightness4)
                        Spacer(Modifier.width(14.dp))
                        Column {
                            Text(stringResource(R.string.display_mode), color = AppTheme.titleText, fontSize = 16.sp)
                            Text(stringResource(R.string.choose_system_light_or_dark), color = AppTheme.bodyText, fontSize = 12.sp)
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    // The list order sets the button order, and each index feeds the segment
                    // shapes.
                    val options = listOf(
                        AppAppearance.SYSTEM to stringResource(R.string.system),
                        AppAppearance.LIGHT to stringResource(R.string.light),
                        AppAppearance.DARK to stringResource(R.string.dark),
                    )
                    // itemShape(index, options.size) rounds only the outer corners of the first
                    // and last segments, so the three buttons read as one control. Selection
                    // compares against the collected appearance, so the highlight moves only after
                    // the repository emits the new value.
                    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                        options.forEachIndexed { index, (value, label) ->
                            SegmentedButton(
                                selected = appearance == value,
                                onClick = { scope.launch { applyAppearance(repository, value) } },
                                shape = SegmentedButtonDefaults.itemShape(index, options.size),
                            ) { Text(label) }
                        }
                    }
                    // Separates the appearance and language controls inside the same card.
                    HorizontalDivider(modifier = Modifier.padding(vertical = 14.dp), color = AppTheme.fill)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        SettingsIconBox(Icons.Filled.Language)
                        Spacer(Modifier.width(14.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(stringResource(R.string.app_language), color = AppTheme.titleText, fontSize = 16.sp)
                            Text(stringResource(R.string.change_display_language_inside_the_app), color = AppTheme.bodyText, fontSize = 12.sp)
                        }
                        Spacer(Modifier.width(8.dp))
                        // The label and its chevron form one tap target. DropdownMenu is placed
                        // inside this Row so the menu anchors to it.
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .clickable { languageMenuExpanded = true }
                                .padding(horizontal = 8.dp, vertical = 6.dp),
                        ) {
                            // The current label comes from selectedLanguage itself, using the same
                            // two arguments each menu entry passes.
                            Text(selectedLanguage.pickerTitle(selectedLanguage, systemLanguage), color = AppTheme.primary, fontSize = 15.sp, maxLines = 1)
                            Icon(Icons.Filled.UnfoldMore, contentDescription = null, tint = AppTheme.primary, modifier = Modifier.size(14.dp))
                            DropdownMenu(
                                expanded = languageMenuExpanded,
                                onDismissRequest = { languageMenuExpanded = false },
                            ) {
                                // Only explicitCases are listed. Picking the entry equal to
                                // systemLanguage stores AppLanguage.SYSTEM instead, so the app
                                // keeps following the device. For example, on a device whose
                                // system language is EN, tapping EN saves SYSTEM while tapping JA
                                // saves JA. The menu closes before the save is launched.
                                explicitLanguages.forEach { language ->
                                    DropdownMenuItem(
                                        text = {
                                            Row(verticalAlignment = Alignment.CenterVertically) {
                                                Text(language.pickerTitle(selectedLanguage, systemLanguage))
                                                // The check mark goes on the single entry equal to
                                                // selectedLanguage, which can be the system-matching
                                                // entry even when SYSTEM is what is stored.
                                                if (language == selectedLanguage) {
                                                    Spacer(Modifier.width(8.dp))
                                                    Icon(Icons.Filled.Check, contentDescription = null, tint = AppTheme.primary, modifier = Modifier.size(14.dp))
                                                }
                                            }
                                        },
                                        onClick = {
                                            languageMenuExpanded = false
                                            val languageOption = if (language == systemLanguage) AppLanguage.SYSTEM else language
                                            scope.launch { changeLanguage(repository, languageOption) }
                                        },
                                    )
                                }
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(24.dp))

            SettingsSection(stringResource(R.string.data_backup)) {
                // This row only navigates; the export and import work sits behind the caller's
                // onOpenLocalBackup.
                SettingsRow(
                    icon = Icons.Filled.Upload,
                    title = stringResource(R.string.local_export_import),
                    onClick = onOpenLocalBackup,
                    trailing = { Icon(Icons.Filled.ChevronRight, contentDescription = null, tint = Color(0xFFC7C7CC)) },
                )
            }
            Spacer(Modifier.height(24.dp))

            SettingsSection(stringResource(R.string.smart_recognition)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                ) {
                    SettingsIconBox(Icons.Filled.Visibility)
                    Spacer(Modifier.width(14.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(stringResource(R.string.offline_ai_recognition), color = AppTheme.titleText, fontSize = 16.sp)
                        Text(stringResource(R.string.automatically_recognize_and_suggest_names_and_ta), color = AppTheme.bodyText, fontSize = 12.sp)
                    }
                    // checked reflects the stored flag, so the switch flips only once the
                    // repository write comes back through the flow.
                    Switch(
                        checked = offlineOcr,
                        onCheckedChange = { scope.launch { setOfflineOcrEnabled(repository, it) } },
                        colors = SwitchDefaults.colors(checkedTrackColor = AppTheme.primary),
                    )
                }
            }
            Spacer(Modifier.height(24.dp))

            SettingsSection(stringResource(R.string.support_feedback)) {
                Column {
                    // If no app handles the mail intent, sendFeedbackEmail runs this lambda, which
                    // turns on the fallback dialog below.
                    SettingsRow(
                        icon = Icons.Filled.Email,
                        title = stringResource(R.string.feedback),
                        onClick = { sendFeedbackEmail(context) { showFeedbackDialog = true } },
                        trailing = { Icon(Icons.Filled.ChevronRight, contentDescription = null, tint = Color(0xFFC7C7CC)) },
                    )
                    HorizontalDivider(modifier = Modifier.padding(start = 64.dp), color = AppTheme.fill)
                    SettingsRow(
                        icon = Icons.Filled.PrivacyTip,
                        title = stringResource(R.string.privacy_policy),
                        onClick = {
                            runCatching {
                                // runCatching swallows any exception from startActivity, for
                                // example when no app can view the link, so the tap then has no
                                // visible effect instead of crashing.
                                context.startActivity(
                                    Intent(Intent.ACTION_VIEW, Uri.parse("https://gotcha-privacy.example/")),
                                )
                            }
                        },
                        trailing = { Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = null, tint = Color(0xFFC7C7CC), modifier = Modifier.size(13.dp)) },
                    )
                }
            }
        }
    }

    // Only the confirm button copies anything, and every path closes the dialog.
    if (showFeedbackDialog) {
        // The as? cast leaves clipboard null if the service is not a ClipboardManager. In that
        // case the copy is skipped, but the dialog still closes.
        AlertDialog(
            onDismissRequest = { showFeedbackDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showFeedbackDialog = false
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                        clipboard?.setPrimaryClip(ClipData.newPlainText("email", "support@mail.example"))
                    },
                ) { Text(stringResource(R.string.copy_email_address)) }
            },
            dismissButton = { TextButton(onClick = { showFeedbackDialog = false }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.cannot_open_email_app)) },
            text = { Text(stringResource(R.string.feedback_fallback_message)) },
        )
    }
}

/**
 * Maps each AppLanguage to a language-tag list for AppCompat. The when has no else branch, so
 * adding a case to AppLanguage stops compilation until that case is mapped here.
 */
fun applyAppLocale(language: AppLanguage) {
    val locales = when (language) {
        // An empty list clears the per-app locale override so the app follows the system locales
        // again.
        AppLanguage.SYSTEM -> LocaleListCompat.getEmptyLocaleList()
        AppLanguage.ZH_HANS -> LocaleListCompat.forLanguageTags("zh-Hans-CN")
        AppLanguage.ZH_HANT -> LocaleListCompat.forLanguageTags("zh-Hant-TW")
        AppLanguage.EN -> LocaleListCompat.forLanguageTags("en")
        AppLanguage.JA -> LocaleListCompat.forLanguageTags("ja")
        AppLanguage.KO -> LocaleListCompat.forLanguageTags("ko")
    }
    // AppCompatDelegate applies the list to the whole app and may recreate running activities to
    // show it.
    AppCompatDelegate.setApplicationLocales(locales)
}

/**
 * ACTION_SENDTO with a mailto URI matches only apps that handle mailto links. The subject and a
 * diagnostics body are prefilled as extras.
 */
private fun sendFeedbackEmail(context: Context, onMailAppUnavailable: () -> Unit) {
    // Any exception from the package lookup falls back to a fixed default version string.
    val version = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }.getOrDefault("1.0")
    // The leading blank lines leave room for the user's message above the separator. Below it come
    // the app version, Build.MODEL and the Android release.
    val body = "\n\n\n---\nApp Version: ${version}\nDevice Model: ${Build.MODEL}\nAndroid Version: ${Build.VERSION.RELEASE}"
    val intent = Intent(Intent.ACTION_SENDTO).apply {
        data = Uri.parse("mailto:support@mail.example")
        putExtra(Intent.EXTRA_SUBJECT, "Gotcha App \u53cd\u9988")
        putExtra(Intent.EXTRA_TEXT, body)
    }
    // Only ActivityNotFoundException, meaning nothing can handle the intent, is turned into the
    // callback. Any other exception from startActivity propagates to the caller.
    try {
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        onMailAppUnavailable()
    }
}

/**
 * Draws a caption above the content, then wraps the content in a card with the same corner radius,
 * shadow and background as the privacy badge.
 */
@Composable
private fun SettingsSection(title: String, content: @Composable () -> Unit) {
    Column {
        Text(title, color = AppTheme.bodyText, fontSize = 15.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(horizontal = 16.dp))
        Spacer(Modifier.height(12.dp))
        // shadow comes before clip so the shadow draws outside the clipped shape. Clipping first
        // would cut the shadow off.
        Column(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .fillMaxWidth()
                .shadow(6.dp, RoundedCornerShape(AppDimens.cornerRadius), spotColor = AppTheme.cardShadowColor)
                .clip(RoundedCornerShape(AppDimens.cornerRadius))
                .background(AppTheme.cardBackground),
        ) { content() }
    }
}

/**
 * clickable is applied before padding, so the ripple and the tap area also cover the padded edges
 * of the full-width row.
 */
@Composable
private fun SettingsRow(icon: ImageVector, title: String, onClick: () -> Unit, trailing: @Composable () -> Unit) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        SettingsIconBox(icon)
        Spacer(Modifier.width(14.dp))
        // weight(1f) lets the title take the remaining width and pushes the trailing content to
        // the row's end.
        Text(title, color = AppTheme.titleText, fontSize = 16.sp, modifier = Modifier.weight(1f))
        trailing()
    }
}

/**
 * Draws a tinted tile behind an icon. large gives a 44dp tile with 12dp corners and a 20dp glyph;
 * otherwise the tile is 36dp with 10dp corners and a 16dp glyph.
 */
@Composable
private fun SettingsIconBox(icon: ImageVector, large: Boolean = false) {
    // The primary color at alpha 0.12 keeps the tile a faint wash of the same color that tints the
    // glyph.
    val size = if (large) 44.dp else 36.dp
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(if (large) 12.dp else 10.dp))
            .background(AppTheme.primary.copy(alpha = 0.12f)),
        contentAlignment = Alignment.Center,
    ) {
        // contentDescription is null, so screen readers skip the tile and rely on the text beside
        // it.
        Icon(icon, contentDescription = null, tint = AppTheme.primary, modifier = Modifier.size(if (large) 20.dp else 16.dp))
    }
}
