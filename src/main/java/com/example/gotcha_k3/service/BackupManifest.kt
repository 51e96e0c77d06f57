/*
 * Plain data holder for version and date strings plus space and item DTO lists, encoded with
 * kotlinx.serialization.
 */
package com.example.gotcha_k3.service

import kotlinx.serialization.Serializable

/**
 * formatVersion and includedResources have defaults; decoding fails unless the other four are present.
 */
@Serializable
data class BackupManifest(
    val formatVersion: Int = 1,
    val appVersion: String,
    val exportedAt: String,
    val includedResources: List<String> = listOf("spaces", "items"),
    val spaces: List<SpaceDTO>,
    val items: List<ItemDTO>
)
