/*
 * Turns hierarchy replies, which may be base64-gzipped, into TextIndex trees of UiNode entries.
 * parseReply checks the token and returns early on unchanged acks; otherwise it unwraps gz and
 * passes the body to toHierarchy, which wraps buildTree's runtime failures. buildTree checks the
 * version and picks the iOS or Android node reader from the os member. Both readers read flat
 * nodes linked by parent indices, and the Android reader resolves class and package names through
 * the shared string table.
 */
package app.hierarchy

import java.util.Base64
import java.util.zip.GZIPInputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Parses the hierarchy wire format (version 1): a flat array of nodes under `n`,
 * integer flag masks and, for Android, a top-level string table under `s`.
 * Both the Android and the iOS node layouts are handled here.
 */
object HierarchyParser {

    /**
     * Result of parseReply; root is null only for an unchanged ack, and token always comes from
     * the outer reply.
     */
    class Reply(
        val root: TextIndex?,
        val token: String,
        val unchanged: Boolean,
    )

    /**
     * Parses a reply that carries either a `gz` member (base64 of the gzipped tree
     * JSON), a plain tree, or an unchanged ack `{unchanged, tok}`. A missing `tok` throws.
     */
    fun parseReply(element: JsonElement): Reply {
        val obj = element as? JsonObject
            ?: throw IllegalArgumentException("hierarchy reply is not an object")
        /**
         * The token is checked before the unchanged flag, so even an ack without tok is rejected.
         */
        val tok = readString(obj, "tok")
            ?: throw IllegalArgumentException("hierarchy reply has no 'tok'")
        if (readBoolean(obj, "unchanged")) return Reply(root = null, token = tok, unchanged = true)

        /**
         * When gz is present, its decoded JSON replaces the reply as the tree body, so v, os and n
         * are read from the inner object; otherwise the reply itself is the body.
         */
        val body: JsonObject = readString(obj, "gz")?.let { b64 ->
            Json.parseToJsonElement(b64.decodeGzip()).jsonObject
        } ?: obj
        return Reply(root = toHierarchy(body), token = tok, unchanged = false)
    }

    /** Parse a plain (ungzipped) JSON hierarchy tree string. */
    fun parseJson(s: String): TextIndex = toHierarchy(Json.parseToJsonElement(s).jsonObject)

    /**
     * Parse an already-parsed, ungzipped hierarchy JSON object. Any runtime failure
     * is reported as an [IllegalArgumentException].
     */
    fun toHierarchy(obj: JsonObject): TextIndex = try {
        buildTree(obj)
    } catch (e: IllegalArgumentException) {
        // Failures that are already descriptive, including the require in buildTree, pass through
        // unwrapped; other runtime errors, such as a failed cast or a bad string-table index, are
        // wrapped with their message.
        throw e
    } catch (e: RuntimeException) {
        throw IllegalArgumentException("malformed hierarchy: ${e.message}", e)
    }

    private fun buildTree(obj: JsonObject): TextIndex {
        // An absent or non-integer v counts as version 1; any other number fails the require.
        val version = readInt(obj, "v") ?: 1
        require(version == 1) { "unsupported hierarchy format v$version" }
        // A missing or non-array n yields a tree with no nodes.
        val nodeObjects = obj["n"] as? JsonArray ?: JsonArray(emptyList())

        // Only the exact string ios selects the iOS reader; any other or absent os goes to the
        // Android branch, which carries rotation instead of scale.
        return if (readString(obj, "os") == "ios") {
            val nodes = nodeObjects.map { parseNode(it.jsonObject) }
            TextIndex(
                nodes = nodes,
                token = readString(obj, "tok"),
                scale = (obj["scale"] as? JsonPrimitive)?.doubleOrNull ?: 0.0,
                truncatedReason = truncationReason(obj),
            )
        } else {
            val pkg = readString(obj, "pkg") ?: ""
            // Every table entry must be a JSON primitive; an object or array entry throws a cast
            // error that toHierarchy wraps.
            val table = (obj["s"] as? JsonArray)?.map { (it as JsonPrimitive).content } ?: emptyList()
            val nodes = nodeObjects.map { parseNodeWithLookup(it.jsonObject, pkg, table) }
            val rotation = readInt(obj, "rot") ?: 0
            TextIndex(
                nodes = nodes,
                rotation = rotation,
                token = readString(obj, "tok"),
                truncatedReason = truncationReason(obj),
            )
        }
    }

    /**
     * For example, truncated true without truncatedReason gives "no reason given", while an absent
     * or false truncated gives null even if a reason is present.
     */
    private fun truncationReason(obj: JsonObject): String? =
        if (readBoolean(obj, "truncated")) readString(obj, "truncatedReason") ?: "no reason given" else null

    object StatusLabels {
        /**
         * Index 0 maps to the empty string, as any out-of-range index does, so w=2 gives loading
         * and w=7 gives the empty string.
         */
        private val keys = listOf("", "in-app", "loading", "unavailable")
        fun labelAt(i: Int): String = keys.getOrElse(i) { "" }
    }

    // ---- iOS variant ---------------------------------------------------------------------

    private fun parseNode(obj: JsonObject): UiNode {
        val flags = readInt(obj, "f") ?: 0
        // Kotlin's infix and binds tighter than !=, so this tests the masked bits against zero.
        fun bit(flag: Int): Boolean = flags and flag != 0

        // Bit 0x8 set means disabled, a missing e defaults the role to 1, and isLink holds only
        // when kb is exactly 1.
        val spec = AxRoleMapper.ElementSpec(
            label = readString(obj, "d") ?: "",
            value = readString(obj, "t") ?: "",
            hint = readString(obj, "h") ?: "",
            identifier = readString(obj, "r") ?: "",
            role = readInt(obj, "e") ?: 1,
            enabled = !bit(0x8),
            selected = bit(0x200),
            header = bit(0x20),
            isLink = readInt(obj, "kb") == 1,
            statusLabel = StatusLabels.labelAt(readInt(obj, "w") ?: 0),
        )
        val parentIdx = readInt(obj, "p") ?: -1
        return AxRoleMapper.toNode(spec, readRect(obj["b"] as? JsonArray), parentIdx)
    }

    /**
     * Reads [x, y, width, height] as left, top, right, bottom, so [10, 20, 30, 40] becomes
     * Bounds(10, 20, 40, 60); a non-integer entry becomes 0, and any other array length gives
     * all-zero bounds.
     */
    private fun readRect(a: JsonArray?): Bounds {
        if (a == null || a.size != 4) return Bounds(0, 0, 0, 0)
        val nums = IntArray(4) { (a[it] as JsonPrimitive).intOrNull ?: 0 }
        return Bounds(nums[0], nums[1], nums[0] + nums[2], nums[1] + nums[3])
    }

    // ---- Android variant: string table, flag mask ----------------------------------------

    private fun parseNodeWithLookup(obj: JsonObject, pkg: String, table: List<String>): UiNode {
        val f = readInt(obj, "f") ?: 0
        val g = readString(obj, "g")
        // A g value overrides both the id suffix and the content description.
        val a = g ?: readString(obj, "a")
        val d = g ?: readString(obj, "d") ?: ""
        // With pkg p and a equal to ok, the resource id is p:id/ok; the full r is used only when
        // no a or g is given.
        val r = if (a != null) "$pkg:id/$a" else readString(obj, "r") ?: ""
        // c and k are indices into the string table; an index outside it throws and is wrapped by
        // toHierarchy, and a missing k falls back to the reply-level package.
        val klass = readInt(obj, "c")?.let { table[it] } ?: ""
        val kpkg = readInt(obj, "k")?.let { table[it] } ?: pkg
        val t = readString(obj, "t") ?: ""
        val hint = readString(obj, "h") ?: ""
        val bounds = readRectChecked(obj["b"] as? JsonArray)

        // Flag bits from 0 upward are focusable, selected, clickable, disabled, heading,
        // scrollable, checked, long-clickable, focused, checkable and password; for f = 12, bits 2
        // and 3 are set, giving a clickable node that is not enabled.
        return UiNode(
            text = t,
            resourceId = r,
            className = klass,
            packageName = kpkg,
            contentDesc = d,
            isClickable = f shr 2 and 1 != 0,
            isLongClickable = f shr 7 and 1 != 0,
            isEnabled = f shr 3 and 1 == 0,
            isScrollable = f shr 5 and 1 != 0,
            isCheckable = f shr 9 and 1 != 0,
            isChecked = f shr 6 and 1 != 0,
            isFocused = f shr 8 and 1 != 0,
            bounds = bounds,
            isPassword = f shr 10 and 1 != 0,
            hintText = hint,
            isFocusable = f and 1 != 0,
            isSelected = f shr 1 and 1 != 0,
            isHeading = f shr 4 and 1 != 0,
            index = readInt(obj, "i") ?: 0,
            parent = readInt(obj, "p") ?: -1,
            statusLabel = StatusLabels.labelAt(readInt(obj, "w") ?: 0),
        )
    }

    /**
     * Unlike readRect, any non-integer entry returns the fallback bounds instead of zeroing only
     * that entry; for [5, 5, -10, 3] the right edge is -5, so the fallback is returned as well.
     */
    private fun readRectChecked(a: JsonArray?): Bounds {
        if (a == null || a.size != 4) return HierarchyParser2.emptyBounds
        val x = (a[0] as JsonPrimitive).intOrNull ?: return HierarchyParser2.emptyBounds
        val y = (a[1] as JsonPrimitive).intOrNull ?: return HierarchyParser2.emptyBounds
        val w = (a[2] as JsonPrimitive).intOrNull ?: return HierarchyParser2.emptyBounds
        val h = (a[3] as JsonPrimitive).intOrNull ?: return HierarchyParser2.emptyBounds
        // Any negative corner coordinate yields empty bounds instead of a failure.
        if (minOf(x, y, x + w, y + h) < 0) return HierarchyParser2.emptyBounds
        return Bounds(x, y, x + w, y + h)
    }

    // ---- helpers -------------------------------------------------------------------------

    private fun readString(obj: JsonObject, key: String): String? =
        (obj[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /**
     * A value that is not an integer, or a missing key, gives null, while readString above accepts
     * only JSON strings and returns null for numbers, booleans and JSON null.
     */
    private fun readInt(obj: JsonObject, key: String): Int? =
        (obj[key] as? JsonPrimitive)?.intOrNull

    // Compares the literal content, so both JSON `true` and the string "true" count.
    private fun readBoolean(obj: JsonObject, key: String): Boolean =
        (obj[key] as? JsonPrimitive)?.content == "true"

    /** Decodes base64, gunzips the bytes and reads them as UTF-8 text. */
    private fun String.decodeGzip(): String = Base64.getDecoder().decode(this)
        .inputStream()
        .let { GZIPInputStream(it) }
        .bufferedReader(Charsets.UTF_8)
        .use { it.readText() }
}
