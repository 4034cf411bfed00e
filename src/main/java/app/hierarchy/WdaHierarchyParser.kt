/*
 * Turns a JSON accessibility tree into a flat, pre-order list of UiNode records and wraps that
 * list in a TextIndex. A lenient Json instance decodes the payload into the private data classes.
 * A recursive walk then converts each element through AxRoleMapper, with its frame rounded to
 * integer Bounds. Each node refers to its parent by list position.
 */
package app.hierarchy

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlin.math.roundToInt

internal object WdaHierarchyParser {
    /**
     * Unknown keys are skipped, and absent keys fall back to the data class defaults.
     */
    private val json = Json { configureJson(this) }

    private fun configureJson(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
        builder.isLenient = true
    }

    fun parse(text: String): TextIndex {
        val nodes = mutableListOf<UiNode>()
        // If the payload has no axElement key, the default empty element is used, so the list
        // still holds one node.
        val rootElement = json.decodeFromString<Response>(text).axElement
        // The root element has no parent
        appendElements(rootElement, nodes, parentIndex = -1)
        return TextIndex(nodes)
    }

    private fun appendElements(element: AXElement, nodes: MutableList<UiNode>, parentIndex: Int) {
        // The index is read before the node is appended, so it equals the node's own list
        // position. Children receive it as their parentIndex, and a parent always precedes its
        // descendants.
        val index = nodes.size
        val spec = AxRoleMapper.ElementSpec(
            label = element.label.orEmpty(),
            value = element.value.orEmpty(),
            hint = element.placeholderValue.orEmpty(),
            identifier = element.identifier,
            role = element.elementType,
            enabled = element.enabled,
            focused = element.hasFocus,
            selected = element.selected,
            description = element.title.orEmpty(),
        )
        nodes += AxRoleMapper.toNode(
            spec = spec,
            bounds = element.frame.toRect(),
            parentIndex = parentIndex,
        )
        element.children.forEach { child ->
            appendElements(child, nodes, index)
        }
    }

    @Serializable
    private data class Response(
        val axElement: AXElement = AXElement(),
    )

    @Serializable
    private data class AXElement(
        val identifier: String = "",
        val frame: AXFrame = AXFrame(),
        val value: String? = null,
        val title: String? = null,
        val label: String? = null,
        val elementType: Int = 0,
        val enabled: Boolean = false,
        val hasFocus: Boolean = false,
        val placeholderValue: String? = null,
        val selected: Boolean = false,
        val children: List<AXElement> = emptyList(),
    )

    @Serializable
    private data class AXFrame(
        @SerialName("X") val x: Double = 0.0,
        @SerialName("Y") val y: Double = 0.0,
        @SerialName("Width") val width: Double = 0.0,
        @SerialName("Height") val height: Double = 0.0,
    )

    /**
     * Right and bottom are rounded from the summed edge. For example, x 10.4 with width 10.4 gives
     * left 10 and right 21, not 20.
     */
    private fun AXFrame.toRect(): Bounds =
        Bounds(
            left = x.roundToInt(),
            top = y.roundToInt(),
            right = (x + width).roundToInt(),
            bottom = (y + height).roundToInt(),
        )
}
