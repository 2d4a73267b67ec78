package com.brivito.guard.data.local

/**
 * 题库题目。
 */
data class LocalQuestion(
    val id: String,
    val subject: String,
    val stage: String,
    val difficulty: Int,
    val stem: String,
    val options: List<LocalOption>,
    val answer: String,
    val explain: String,
)
