package com.example.gotcha_k3.service

/**
 * 导入冲突记录。
 */
data class ConflictRecord(
    val id: String,
    val entityType: ConflictEntityType,

    // 本地实体摘要
    val existingName: String,
    val existingUpdatedAt: Long,
    val existingThumbnailData: ByteArray?,

    // 导入实体摘要
    val importedName: String,
    val importedUpdatedAt: Long,
    val importedThumbnailData: ByteArray?,
) {
    /**
     * 判断导入版本是否更新。
     */
    fun isImportedNewer(): Boolean = importedUpdatedAt > existingUpdatedAt
}
