/*
 * Loads multiple-choice questions from a bundled JSON asset and hands them out at random. load
 * reads the asset text and passes it to fromJson, which uses parse and parseQuestion to keep only
 * the entries that pass validation. A read or parse failure is logged and gives an empty bank
 * instead of an exception, so callers must handle randomQuestion returning null.
 */
package com.brivito.guard.data.local

import android.content.Context
import com.brivito.guard.platform.GuardLog
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

class QuestionBank private constructor(
    val questions: List<LocalQuestion>,
    private val random: Random = Random.Default,
) {
    val size: Int get() = questions.size

    /**
     * Draws uniformly, avoiding excludeId where possible: with ids a, b and c and excludeId "b",
     * it draws from [a, c].
     */
    fun randomQuestion(excludeId: String? = null): LocalQuestion? {
        if (questions.isEmpty()) return null
        if (questions.size == 1 || excludeId.isNullOrBlank()) {
            return questions[random.nextInt(questions.size)]
        }
        val pool = questions.filter { it.id != excludeId }
        // The pool is empty only when every question has the excluded id, and then it falls back
        // to the full list, so a repeat can happen.
        return if (pool.isEmpty()) questions[random.nextInt(questions.size)]
        else pool[random.nextInt(pool.size)]
    }

    companion object {
        const val ASSET_NAME = "questions.json"

        fun load(context: Context): QuestionBank {
            val text = runCatching {
                context.assets.open(ASSET_NAME).bufferedReader().use { it.readText() }
            }.getOrElse { e ->
                GuardLog.e("questions", "read questions.json failed", e)
                // This return leaves load itself, so fromJson is skipped and an unreadable asset
                // gives an empty bank.
                return QuestionBank(emptyList())
            }
            return fromJson(text)
        }

        fun fromJson(text: String): QuestionBank {
            // A root that is not a JSON object throws here and empties the whole bank, while a bad
            // single entry is skipped inside parse.
            val questions = runCatching { parse(text) }.getOrElse { e ->
                GuardLog.e("questions", "parse questions failed", e)
                emptyList()
            }
            GuardLog.i("questions", "loaded ${questions.size} local questions")
            return QuestionBank(questions)
        }

        private fun parse(text: String): List<LocalQuestion> {
            val root = JSONObject(text)
            // A missing or non-array "questions" key yields zero questions rather than an error.
            val array = root.optJSONArray("questions") ?: JSONArray()
            val out = mutableListOf<LocalQuestion>()
            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i) ?: continue
                val question = parseQuestion(item) ?: continue
                out += question
            }
            return out
        }

        private fun parseQuestion(item: JSONObject): LocalQuestion? {
            val id = item.optString("id").trim()
            val stem = item.optString("stem").trim()
            val answer = item.optString("answer").trim()
            if (id.isEmpty() || stem.isEmpty() || answer.isEmpty()) return null

            val optionArray = item.optJSONArray("options") ?: return null
            val options = mutableListOf<LocalOption>()
            for (j in 0 until optionArray.length()) {
                val optionObj = optionArray.optJSONObject(j) ?: continue
                val optionId = optionObj.optString("id").trim()
                val text = optionObj.optString("text").trim()
                // Blank options are dropped before the count check below, so five raw options with
                // one blank still pass as four.
                if (optionId.isEmpty() || text.isEmpty()) continue
                options += LocalOption(optionId, text)
            }
            // Exactly four options, one of them the answer, all texts distinct.
            if (options.size != 4 || options.none { it.id == answer }) return null
            if (options.map { it.text }.toSet().size != options.size) return null

            // The answer holds an option id, not option text, and difficulty is clamped so 0
            // becomes 1 and 9 becomes 5.
            return LocalQuestion(
                id = id,
                subject = item.optString("subject", "general"),
                stage = item.optString("stage", "low"),
                difficulty = item.optInt("difficulty", 1).coerceIn(1, 5),
                stem = stem,
                options = options,
                answer = answer,
                explain = item.optString("explain").trim(),
            )
        }
    }
}
