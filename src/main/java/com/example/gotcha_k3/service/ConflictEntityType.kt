/*
 * Names which kind of entity, space or item, a conflict concerns.
 */
package com.example.gotcha_k3.service

/**
 * 冲突涉及的实体类型。
 */
enum class ConflictEntityType {
    SPACE,
    ITEM,
}
