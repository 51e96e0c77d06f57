/*
 * Sort or filter choices: by time, alphabetically, or by space.
 */
package com.example.gotcha_k3.ui.screens

enum class FilterOption { TIME, ALPHABETICAL, SPACE }
