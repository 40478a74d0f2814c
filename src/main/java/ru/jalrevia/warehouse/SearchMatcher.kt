/*
 * Matches search text against record fields even when the query was typed in the wrong keyboard
 * layout or with look-alike Cyrillic and Latin letters. variants expands the query into up to four
 * spellings. matches and score try each spelling as a case-insensitive substring first. For
 * spellings of four or more characters they then fall back to word-level Levenshtein similarity.
 * matches returns a yes/no filter; score ranks a value from 0.0 to 1.0.
 */
package ru.jalrevia.warehouse

import java.util.Locale

object SearchMatcher {
  /**
   * The original spelling comes first, so at most three of the four possible conversions survive.
   */
  private const val MAX_VARIANTS = 4
  private const val FUZZY_MIN_LENGTH = 4
  private const val FUZZY_THRESHOLD = 0.30

  // Same physical keys on the Russian and English keyboard layouts
  private val ruToEn = characterMap(
    "йцукенгшщзхъфывапролджэячсмитьбю",
    "qwertyuiop[]asdfghjkl;'zxcvbnm,.",
  )
  /**
   * Inverted by swapping entries, so each Latin key maps back to the Cyrillic letter on the same
   * key.
   */
  private val enToRu = ruToEn.entries.associate { it.value to it.key }
  // Cyrillic and Latin letters that look alike
  private val cyrToLat = characterMap("АВЕКМНОРСТУХаеорсух", "ABEKMHOPCTYXaeopcyx")
  private val latToCyr = cyrToLat.entries.associate { it.value to it.key }

  fun variants(term: String): List<String> {
    val normalized = term.trim()
    if (normalized.isBlank()) return emptyList()
    return buildList {
      add(normalized)
      for (map in listOf(ruToEn, enToRu, cyrToLat, latToCyr)) {
        // Characters missing from the map stay as they are; for example "ghbyn" through enToRu
        // becomes "принт".
        val converted = normalized.map { map[it] ?: it }.joinToString("")
        // Conversions identical to an earlier spelling, such as a digits-only query, are skipped.
        if (converted.isNotBlank() && converted !in this) add(converted)
      }
    }.take(MAX_VARIANTS)
  }

  fun matches(query: String, vararg values: String?): Boolean {
    if (query.isBlank()) return true
    val haystack = values.filterNotNull().map { it.lowercase(Locale.ROOT) }
    return variants(query).any { variant ->
      val normalized = variant.lowercase(Locale.ROOT)
      // Fuzzy matching needs one word of the value to be at least 30% similar to the spelling.
      haystack.any { value -> value.contains(normalized) || (normalized.length >= FUZZY_MIN_LENGTH && similarity(value, normalized) >= FUZZY_THRESHOLD) }
    }
  }

  fun score(query: String, value: String): Double = variants(query).maxOfOrNull { variant ->
    val normalized = variant.lowercase(Locale.ROOT)
    val candidate = value.lowercase(Locale.ROOT)
    // Exact equality scores 1.0 and a substring scores 0.90; a shorter non-substring scores 0.0.
    when {
      candidate == normalized -> 1.0
      candidate.contains(normalized) -> 0.90
      normalized.length < FUZZY_MIN_LENGTH -> 0.0
      else -> similarity(candidate, normalized)
    }
  } ?: 0.0

  // Best normalized edit-distance similarity between the needle and any word of the value
  private fun similarity(value: String, needle: String): Double {
    // Splits on anything except letters, digits and _ . / : -, so codes like "A-12/3" stay one
    // word.
    val words = value.split(Regex("[^\\p{L}\\p{N}_./:-]+")).filter(String::isNotBlank)
    return (if (words.isEmpty()) listOf(value) else words).maxOf { word ->
      val longest = maxOf(word.length, needle.length)
      // For example, "cable" against "cabel" has distance 2 over length 5, giving 0.6.
      if (longest == 0) 1.0 else 1.0 - levenshtein(word, needle).toDouble() / longest
    }
  }

  private fun levenshtein(left: String, right: String): Int {
    // Two-row table: previous holds distances from the consumed prefix of left to each prefix of
    // right.
    var previous = IntArray(right.length + 1) { it }
    left.forEachIndexed { row, leftChar ->
      val current = IntArray(right.length + 1)
      current[0] = row + 1
      right.forEachIndexed { column, rightChar ->
        current[column + 1] = minOf(
          current[column] + 1,
          previous[column + 1] + 1,
          previous[column] + if (leftChar == rightChar) 0 else 1,
        )
      }
      previous = current
    }
    return previous[right.length]
  }

  private fun characterMap(from: String, to: String): Map<Char, Char> =
    from.zip(to).associate { (source, target) ->
      source to target
    }.let { base ->
      buildMap {
        // Adds uppercase pairs so capitalised input converts too.
        putAll(base)
        base.forEach { (source, target) ->
          put(source.uppercaseChar(), target.uppercaseChar())
        }
      }
    }
}
