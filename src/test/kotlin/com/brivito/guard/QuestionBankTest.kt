package com.brivito.guard

import com.brivito.guard.data.local.QuestionBank
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Checks QuestionBank parsing and picking. Items are dropped for fewer than four options, a blank
 * or repeated option text, an answer not among the options, a blank id, or a non-object entry. A
 * kept item without subject and stage gets "general" and "low", and difficulty 9 turns into 5.
 * Broken JSON gives an empty bank, and randomQuestion skips the excluded id unless it is the only
 * question.
 */
@RunWith(RobolectricTestRunner::class)
class QuestionBankTest {
    /**
     * One question as JSON, with option ids a, b, c… assigned in order to the given texts. The
     * answer defaults to a.
     */
    private fun question(id: String, answer: String = "a", texts: List<String> = listOf("1", "2", "3", "4")) =
        """{"id":"$id","stem":"stem $id","answer":"$answer","difficulty":9,
           "options":[${texts.mapIndexed { i, t -> """{"id":"${'a' + i}","text":"$t"}""" }.joinToString(",")}]}"""

    @Test
    fun invalidItemsAreDropped() {
        val bank = QuestionBank.fromJson(
            """{"questions":[${listOf(
                question("ok"),
                question("three-options", texts = listOf("1", "2", "3")),
                question("blank-option", texts = listOf("1", "2", " ", "4")),
                question("answer-missing", answer = "e"),
                question("same-texts", texts = listOf("1", "2", "2", "4")),
                question(" "),
                "7",
            ).joinToString(",")}]}"""
        )
        assertEquals(listOf("ok"), bank.questions.map { it.id })
        val kept = bank.questions.single()
        assertEquals(listOf("general", "low", "5"), listOf(kept.subject, kept.stage, kept.difficulty.toString()))
    }

    @Test
    fun malformedJsonGivesEmptyBank() {
        val bank = QuestionBank.fromJson("""{"questions":[""")
        assertEquals(0, bank.size)
        assertNull(bank.randomQuestion())
    }

    @Test
    fun randomQuestionSkipsExcludedIdUnlessItIsTheOnlyOne() {
        val two = QuestionBank.fromJson("""{"questions":[${question("q1")},${question("q2")}]}""")
        // Repeated so that a pick ignoring the exclusion would almost surely show up.
        repeat(20) { assertNotEquals("q1", two.randomQuestion("q1")!!.id) }
        val one = QuestionBank.fromJson("""{"questions":[${question("q1")}]}""")
        assertEquals("q1", one.randomQuestion("q1")!!.id)
    }
}
