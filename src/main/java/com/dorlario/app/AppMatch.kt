package com.dorlario.app

/**
 * Matching an app the user SAID ("the Play Store") to the item they meant. An
 * injected `name` function lets the same logic match anything with a name.
 */
object AppMatch {

    private val filler = setOf("the", "app", "", "open", "please", "", "phone")

    /** Lowercase words of a phrase, punctuation dropped, filler words removed. */
    fun normalize(s: String): String = s
        .lowercase()
        .map { if (it.isLetterOrDigit()) it else ' ' }
        .joinToString("")
        .split(Regex("\\s+"))
        .filter { it.isNotEmpty() && it !in filler }
        .joinToString(" ")

    /** Best item for what the user said, or null. Exact beats subset beats squash. */
    fun <T> find(words: String, items: List<T>, name: (T) -> String): T? {
        val want = normalize(words)
        if (want.isEmpty()) return null
        items.firstOrNull { normalize(name(it)) == want }?.let { return it }
        val tokens = want.split(" ")
        val candidates = items.filter { item ->
            val have = normalize(name(item)).split(" ")
            tokens.all { it in have }
        }
        candidates.minByOrNull { name(it).length }?.let { return it }
        val squashed = want.replace(" ", "")
        return items
            .filter { normalize(name(it)).replace(" ", "").contains(squashed) }
            .minByOrNull { name(it).length }
    }
}
