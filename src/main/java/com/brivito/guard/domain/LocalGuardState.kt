/*
 * Names the five states of the local guard, from IDLE to GRANTED.
 */
package com.brivito.guard.domain

enum class LocalGuardState {
    IDLE,
    WATCHING,
    QUIZ_REQUIRED,
    QUIZZING,
    GRANTED,
}
