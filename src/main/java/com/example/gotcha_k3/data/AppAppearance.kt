/*
 * Maps a stored appearance string to a mode; null or unknown strings fall back to SYSTEM.
 */
package com.example.gotcha_k3.data

enum class AppAppearance(val rawValue: String) {
    SYSTEM("system"), LIGHT("light"), DARK("dark");

    companion object {
        fun from(raw: String?): AppAppearance = entries.firstOrNull { it.rawValue == raw } ?: SYSTEM
    }
}
