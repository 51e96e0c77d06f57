/*
 * Carries one pin's name, two coordinates, timestamp strings and linked item IDs as serializable
 * data.
 */
package com.example.gotcha_k3.service

import kotlinx.serialization.Serializable

@Serializable
data class PinDTO(
    val id: String,
    val name: String,
    val coordinateX: Double,
    val coordinateY: Double,
    val createdAt: String,
    val updatedAt: String,
    val itemIDs: List<String>
)
