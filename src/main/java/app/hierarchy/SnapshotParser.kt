package app.hierarchy

/**
 * Routes a raw hierarchy string to the matching parser: [HierarchyParser] when it starts with the
 * versioned JSON prefix `{"v":`, otherwise [WdaHierarchyParser].
 */
internal object SnapshotParser {
    /** Returns true when [raw] starts with the versioned JSON prefix `{"v":`. */
    fun isVersionedJson(raw: String): Boolean = raw.startsWith("{\"v\":")

    /**
     * Only the prefix is checked. Anything else, including an empty string, goes to
     * WdaHierarchyParser.
     */
    fun parseSnapshot(raw: String): TextIndex = if (isVersionedJson(raw)) HierarchyParser.parseJson(raw) else WdaHierarchyParser.parse(raw)
}
