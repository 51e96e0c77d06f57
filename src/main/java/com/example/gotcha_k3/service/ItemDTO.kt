/*
 * A serializable record of an item's text fields, tags, optional image file name and timestamps.
 */
package com.example.gotcha_k3.service

import kotlinx.serialization.Serializable

/**
 * Only the ids of the item's place and itemImageFileName have defaults, so decoding fails if any
 * other field is missing.
 */
@Serializable
data class ItemDTO(
    val id: String,
    val spaceID: String? = null,
    val pinID: String? = null,
    val name: String,
    val itemImageFileName: String? = null,
    val aiDescription: String,
    val tags: List<String>,
    val notes: String,
    val createdAt: String,
    val updatedAt: String
)
