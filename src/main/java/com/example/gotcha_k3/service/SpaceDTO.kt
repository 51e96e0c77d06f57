/*
 * Carries one space's identity, category, tags, optional cover image file name, timestamps and its
 * pins as a serializable record.
 */
package com.example.gotcha_k3.service

import kotlinx.serialization.Serializable

/**
 * Only coverImageFileName has a default, so kotlinx.serialization can decode input that leaves it
 * out; every other field is required.
 */
@Serializable
data class SpaceDTO(
    val id: String,
    val name: String,
    val category: String,
    val tags: List<String>,
    val coverImageFileName: String? = null,
    val createdAt: String,
    val updatedAt: String,
    val pins: List<PinDTO>
)
