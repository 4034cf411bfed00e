package app.hierarchy

/** Splits an accessibility description into caption and image segments. */
object ImageKeywordParser {
    private val imageWords = setOf("image", "photo", "picture", "icon")

    private val wordSeparator = Regex("[^\\p{L}\\p{N}]+")

    /**
     * Splits [description] at commas into trimmed, non-blank segments. A segment is an image when
     * one of its words, lower-cased, is an image word: "Photo of a cat" is one, "Photos" is not.
     */
    fun parseNames(description: String): List<LabelSegment> =
        description.split(',').map { it.trim() }.filter { it.isNotBlank() }.map { segment ->
            LabelSegment(segment, segment.lowercase().split(wordSeparator).any { it in imageWords })
        }
}
