/*
 * Lists the three choices for settling a local-versus-imported conflict.
 */
package com.example.gotcha_k3.service

enum class ConflictResolution {
    /** 用导入版本覆盖本地 */
    REPLACE_WITH_IMPORTED,

    /** 保留两份 */
    KEEP_BOTH,

    /** 跳过，保留本地 */
    SKIP,
}
