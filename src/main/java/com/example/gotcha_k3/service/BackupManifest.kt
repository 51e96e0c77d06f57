/*
 * Plain data holder for version and date strings plus space and item DTO lists, encoded with
 * kotlinx.serialization.
 */
package com.example.gotcha_k3.service

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails unless all four are present.
 */
@Serializable
data class BackupManifest(
    val appVersion: String,
    val exportDate: String,
    val spaces: List<SpaceDTO>,
    val items: List<ItemDTO>
)
