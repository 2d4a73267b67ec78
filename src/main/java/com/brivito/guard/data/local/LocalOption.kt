package com.brivito.guard.data.local

/**
 * 题目选项。
 */
data class LocalOption(
    val id: String,
    val text: String,
)
