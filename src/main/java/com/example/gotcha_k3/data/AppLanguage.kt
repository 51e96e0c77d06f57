/*
 * Works out which of five explicit UI languages the app renders and labels them for a picker. A
 * stored raw string goes through resolvedSelection, and effectiveDisplayLanguage then replaces
 * SYSTEM with the device language. systemLanguage finds that device language by reading the first
 * system locale tag and mapping it through supportedLanguageFor. pickerTitle marks the row that
 * matches the device language with a system tag written in the language the UI currently uses.
 */
package com.example.gotcha_k3.data

import android.content.Context

/**
 * UI languages the app can be shown in. [SYSTEM] follows the device language;
 * display-time fallback is resolved by [effectiveDisplayLanguage].
 */
enum class AppLanguage(val rawValue: String, val nativeTitle: String) {
    SYSTEM("system", "跟随系统"),
    ZH_HANS("zh-Hans", "简体中文"),
    ZH_HANT("zh-Hant", "繁體中文"),
    EN("en", "English"),
    JA("ja", "日本語"),
    KO("ko", "한국어");

    /** The "system" label, written in the `display` language. */
    fun systemTag(display: AppLanguage): String = when (display) {
        ZH_HANS -> "系统语言"
        ZH_HANT -> "系統語言"
        EN -> "System"
        JA -> "システム"
        KO -> "시스템"
        // SYSTEM is never a rendered language itself, so when it is passed the label falls back to
        // the simplified Chinese text.
        SYSTEM -> "系统语言"
    }

    /** Title shown inside the picker. `displayLanguage` is the language the
     *  *whole UI* is currently rendered in — `systemTag` is derived from it
     *  (NOT from the picked language), so it reads "系统语言" in zh but
     *  "System" once the UI is English; `systemLang` is the resolved device
     *  language used to decide which row gets the system tag. */
    fun pickerTitle(displayLanguage: AppLanguage, systemLang: AppLanguage?): String {
        // The SYSTEM row never gets the tag, and neither does any row when systemLang is null; for
        // example EN with systemLang EN and display JA gives "English（システム）".
        if (this != SYSTEM && this == systemLang) {
            val systemTag = systemTag(displayLanguage)
            return when (displayLanguage) {
                // English and Korean use a space and ASCII parentheses; every other display
                // language uses full-width brackets with no space.
                EN, KO -> "$nativeTitle ($systemTag)"
                else -> "${nativeTitle}（${systemTag}）"
            }
        }
        return nativeTitle
    }

    companion object {
        val explicitCases = listOf(ZH_HANS, ZH_HANT, EN, JA, KO)

        /**
         * Exact, case-sensitive match on rawValue. Unlike AppAppearance.from, null or unknown
         * input returns null rather than a default.
         */
        fun from(raw: String?): AppLanguage? = entries.firstOrNull { it.rawValue == raw }

        /** Maps a BCP-47 locale identifier (e.g. a `java.util.Locale.toLanguageTag()`)
         *  onto one of the five supported languages; any unsupported language
         *  yields `null`. */
        fun supportedLanguageFor(identifier: String): AppLanguage? {
            val tag = identifier.lowercase()
            return when {
                // The substring checks run on the whole lowercased tag, so "zh-hant-tw" and
                // "zh-tw" give ZH_HANT while "zh-cn" gives ZH_HANS.
                tag.startsWith("zh") -> if ("hant" in tag || "tw" in tag || "hk" in tag || "mo" in tag) ZH_HANT else ZH_HANS
                tag.startsWith("en") -> EN
                tag.startsWith("ja") -> JA
                tag.startsWith("ko") -> KO
                else -> null
            }
        }

        /** The device's preferred supported UI language, or `null` when it
         *  isn't one of the five explicit languages.
         *
         *  Reads the *system-wide* locale list (API 33+
         *  `LocaleManager.getSystemLocales()` / the pre-33
         *  `Resources.getSystem()`) and only falls back to
         *  `Locale.getDefault()` when that list is unavailable or empty. */
        fun systemLanguage(context: Context): AppLanguage? {
            // The elvis below applies to whichever branch ran, so a missing service, an empty list
            // or a null entry falls through to the default locale.
            val deviceTag = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                context.getSystemService(android.app.LocaleManager::class.java)
                    ?.systemLocales?.takeIf { !it.isEmpty }?.get(0)?.toLanguageTag()
            } else {
                android.content.res.Resources.getSystem().configuration.locales
                    .takeIf { !it.isEmpty }?.get(0)?.toLanguageTag()
            } ?: java.util.Locale.getDefault().toLanguageTag()
            return supportedLanguageFor(deviceTag)
        }

        /** A stored raw value that is not a known case falls back to `EN`, as
         *  does `SYSTEM` when the device language is unsupported. */
        fun resolvedSelection(storedRaw: String, systemLang: AppLanguage?): AppLanguage {
            // A blank or unrecognised stored string yields EN, and SYSTEM is returned only when a
            // supported device language exists.
            val selection = from(storedRaw) ?: return EN
            return if (selection == SYSTEM && systemLang == null) EN else selection
        }

        /** The language that is actually rendered: the resolved selection,
         *  with `SYSTEM` replaced by the device language (or `EN`). */
        fun effectiveDisplayLanguage(storedRaw: String, systemLang: AppLanguage?): AppLanguage {
            val selection = resolvedSelection(storedRaw, systemLang)
            // For example, stored "system" with systemLang JA renders JA, while stored "ko"
            // renders KO whatever the device language is.
            return if (selection == SYSTEM) (systemLang ?: EN) else selection
        }
    }
}
