package app.hierarchy

/** Reads the attributes of one XML tag. */
object AttributeParser {

    private val namedEntities = mapOf("amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'")

    /**
     * Reads `name="value"` and `name='value'` pairs from [pos], just after the tag name, to the
     * tag's closing `>`; a `>` inside quotes does not close it. Returns the attributes, with their
     * entities decoded, and the position of that `>`, or -1 when the tag never closes.
     */
    fun parseAttributes(xml: String, pos: Int): Pair<Map<String, String>, Int> {
        val attrs = HashMap<String, String>()
        var nameStart = pos
        var i = pos
        while (i < xml.length) {
            val ch = xml[i]
            when {
                ch == '>' -> return attrs to i
                ch == '"' || ch == '\'' -> {
                    val end = xml.indexOf(ch, i + 1)
                    if (end < 0) return attrs to -1
                    // The name is the last word before the '=' that precedes the quote.
                    val before = xml.substring(nameStart, i).trimEnd()
                    if (before.endsWith('=')) {
                        val words = before.dropLast(1).trimEnd()
                        val name = words.substring(words.indexOfLast(Char::isWhitespace) + 1)
                        if (name.isNotEmpty()) attrs[name] = decodeEntities(xml.substring(i + 1, end))
                    }
                    i = end + 1
                    nameStart = i
                }
                else -> i++
            }
        }
        return attrs to -1
    }

    /** Decodes `&amp; &lt; &gt; &quot; &apos;` and numeric `&#10;` / `&#x0A;`; others stay as written. */
    private fun decodeEntities(value: String): String {
        if ('&' !in value) return value
        val sb = StringBuilder(value.length)
        var i = 0
        while (i < value.length) {
            val end = if (value[i] == '&') value.indexOf(';', i) else -1
            val decoded = if (end > i) entity(value.substring(i + 1, end)) else null
            if (decoded != null) {
                sb.append(decoded)
                i = end + 1
            } else {
                sb.append(value[i++])
            }
        }
        return sb.toString()
    }

    private fun entity(name: String): String? {
        val code = when {
            name.startsWith("#x") || name.startsWith("#X") -> name.substring(2).toIntOrNull(16)
            name.startsWith("#") -> name.substring(1).toIntOrNull()
            else -> return namedEntities[name]
        }
        return code?.takeIf { Character.isValidCodePoint(it) }?.let { String(Character.toChars(it)) }
    }
}
