/*
 * A serializable record of an item's text fields, tags, optional image file name and timestamps.
 */
package com.example.gotcha_k3.service

import kotlinx.serialization.Serializable

/**
 * Only itemImageFileName has a default, so decoding fails if any other field is missing.
 */
@Serializable
data class ItemDTO(
    val id: String,
    val name: String,
    val itemImageFileName: String? = null,
    val aiDescription: String,
    val tags: List<String>,
    val notes: String,
    val createdAt: String,
    val updatedAt: String
)
