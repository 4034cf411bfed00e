package app.hierarchy

import java.awt.Font
import java.awt.Graphics2D
import java.awt.image.BufferedImage
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Processes raw UI elements before they are numbered/annotated.
 *
 * Applies two transformations:
 *  1. Text-fit trimming — shrinks text elements to the measured bounds of their text.
 *  2. List type labelling — tags elements that belong to a detected list or grid layout
 *     with the item's index and a "listItem" or "gridItem" type.
 */
object ScreenElementProcessor {

    /** Processes elements into their final labeled form (list labels + trimmed bounds). */
    fun labelElements(elements: List<UiNode>): List<UiNode> =
        fitTextBounds(elements).applyListLabels()

    // ── Text-fit trimming ─────────────────────────────────────────────────────

    // Class names of text-rendering elements.
    private val textViewClasses = setOf(
        "android.widget.TextView",
        "AXStaticText",
        "AXTextField",
        "AXSecureTextField",
        "AXTextView",
    )

    // XCUIElementType codes that represent text-rendering elements.
    private val textTypeCodes = listOf("48", "49", "50", "52")

    // Cached scratch Graphics2D used by computeTextRect.
    private val measureG2d: Graphics2D by lazy {
        // The 1x1 image only supplies a font render context and is created on first use.
        BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics()
    }

    /**
     * For elements that look like text holders, replaces their bounds
     * with a tighter rectangle around the measured text string.
     *
     * Skipped when:
     *  - element has no text
     *  - element is not a text element
     *  - element is a synthetic iOS segment
     *  - class starts with "AX" or "XCUIElementType"
     *
     * The trimmed rect is vertically centered inside the original bounds.
     */
    private fun fitTextBounds(elements: List<UiNode>): List<UiNode> =
        elements.map { element ->
            if (element.text.isBlank()) return@map element
            if (!isTextElement(element)) return@map element
            // Synthetic iOS segments keep the bounds they were given.
            if (element.syntheticIosSegment) return@map element
            if (isAxElement(element)) return@map element
            val tight = computeTextRect(element.text, element.bounds)
            // The same instance is returned when the bounds do not change.
            if (tight != element.bounds) element.copy(bounds = tight) else element
        }

    /** AX* and XCUIElementType* elements are never trimmed. */
    private fun isAxElement(e: UiNode): Boolean =
        e.className.startsWith("AX") || e.className.startsWith("XCUIElementType")

    /** Returns true only for elements whose type is a text holder. */
    private fun isTextElement(e: UiNode): Boolean {
        val cls = e.className
        return when {
            // Known text-rendering classes
            cls in textViewClasses -> true
            cls.endsWith("TextView") || cls.endsWith("EditText") -> true
            // iOS XCUIElementType — only for known text-type codes
            cls.startsWith("XCUIElementType") ->
                cls.removePrefix("XCUIElementType") in textTypeCodes
            else -> false
        }
    }

    /**
     * Computes a tight rectangle around [text] rendered at a font size approximated
     * from [outerRect].height, then vertically centers it inside [outerRect].
     * Returns [outerRect] unchanged if it is empty or too low, or if the text measures empty.
     */
    private fun computeTextRect(text: String, outerRect: Bounds): Bounds {
        val outerW = outerRect.width
        val outerH = outerRect.height
        // Heights under 6 must be skipped because coerceIn(6, outerH) throws when outerH is below
        // 6.
        if (outerW <= 0 || outerH < 6) return outerRect

        // Approximate font size from container height.
        val fontSize = (outerH / 1.2).roundToInt().coerceIn(6, outerH)
        val font = Font(Font.SANS_SERIF, Font.PLAIN, fontSize)
        // Visual bounds cover only the inked glyph shapes, so padding and line spacing are not
        // counted.
        val visualBounds = font.createGlyphVector(measureG2d.fontRenderContext, text).visualBounds
        // Rounding up avoids cutting off a partly covered pixel.
        val textWidth = ceil(visualBounds.width).toInt()
        val capHeight = ceil(visualBounds.height).toInt()
        // Text with no visible glyphs measures zero, so the original bounds are kept.
        if (textWidth <= 0 || capHeight <= 0) return outerRect

        // Only trim when we save more than 4px.
        val newRight = if (textWidth < outerW - 4) {
            (outerRect.left + textWidth).coerceAtMost(outerRect.right)
        } else {
            // The right edge is kept when trimming would save 4px or less.
            outerRect.right
        }

        // Vertically center the measured text height inside the original bounds.
        val (newT, newB) = if (capHeight < outerH - 4) {
            // Example: outer 200x24 gives font size 20; text measuring 80x14 gives right = left +
            // 80, pad = 5, top + 5 and bottom = top + 19.
            val pad = (outerH - capHeight) / 2
            val t = outerRect.top + pad
            t to (t + capHeight).coerceAtMost(outerRect.bottom)
        } else {
            // The height is kept when centring would save 4px or less.
            outerRect.top to outerRect.bottom
        }

        return Bounds(outerRect.left, newT, newRight, newB)
    }

    // ── List labelling ────────────────────────────────────────────────────────

    private fun List<UiNode>.applyListLabels(): List<UiNode> {
        val layouts = LayoutPlanner.buildLayouts(this)
        // The input list itself is returned when no layout is found.
        if (layouts.isEmpty()) return this

        // Items sorted by ascending area
        val labeledItems = layouts
            .flatMap { layout ->
                val t = if (layout.type == ListType.GRID) "gridItem" else "listItem"
                // Area is computed as Long so large width times height cannot overflow Int.
                layout.items.map { item -> Triple(item, t, item.bounds.width.toLong() * item.bounds.height) }
            }
            .sortedWith(AreaComparator())  // innermost card wins if rects overlap

        // An exact bounds match wins; otherwise the smallest containing item wins, because the
        // list is sorted by ascending area.
        return map { element ->
            val match = labeledItems.firstOrNull { (item, _, _) -> item.bounds == element.bounds }
                ?: labeledItems.firstOrNull { (item, _, _) -> item.bounds.containsBounds(element.bounds) }
            if (match != null)
                element.copy(listIndex = match.first.index, listType = match.second)
            else
                element
        }
    }

    /**
     * sortedWith is stable, so items with equal area keep their layout order.
     */
    private class AreaComparator : Comparator<Triple<DetectedListItem, String, Long>> {
        override fun compare(a: Triple<DetectedListItem, String, Long>, b: Triple<DetectedListItem, String, Long>): Int =
            a.third.compareTo(b.third)
    }

    /** True if this bounds fully contains [other] (allows exact match too). */
    private fun Bounds.containsBounds(other: Bounds): Boolean =
        left <= other.left && right >= other.right && top <= other.top && bottom >= other.bottom
}
