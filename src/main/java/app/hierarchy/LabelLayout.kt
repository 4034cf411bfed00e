package app.hierarchy

import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import kotlin.math.ceil

// Splits a node whose description mixes caption text and image markers into
// separate synthetic caption and image nodes. Positions come from measuring the
// captions with AWT font metrics; no image is decoded or drawn.
//
// Two shapes:
//   - single short caption in a roughly square box: a centered caption element
//     near the bottom edge and one image box in the space above it.
//   - several captions: lines stacked bottom-up with the last line near the
//     bottom edge, and the first image (if any) above the first line.
object LabelLayout {

    // Font size is the node width / 14, clamped to [18, 64]; the last line uses
    // a 1.05x larger size. Gap between lines is 0.18x the font size.
    private class FontSizes(width: Int) {
        /**
         * Width 700 gives 50; width 140 gives 10, raised to the floor of 18.
         */
        val fontSize = (width / 14.0).toInt().coerceIn(18, 64)
        val lastLineFontSize = (fontSize * 1.05).toInt()
        /**
         * Size 18 gives 3; never below 2 so lines never touch.
         */
        val gap = (fontSize * 0.18).toInt().coerceAtLeast(2)
        /**
         * Padding around each caption's ink; size 18 gives 1, size 64 gives 3.
         */
        val inset = (fontSize * 0.06).toInt().coerceAtLeast(1)
    }

    // Offscreen graphics used only to measure text.
    private val measureGraphics = BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)
        .createGraphics().apply {
            setRenderingHint(
                RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON
            )
            // Fractional metrics keep measured widths from being rounded to whole pixels per
            // glyph.
            setRenderingHint(
                RenderingHints.KEY_FRACTIONALMETRICS,
                RenderingHints.VALUE_FRACTIONALMETRICS_ON
            )
        }

    // Lays out each node at the given indices, updating those nodes in place, and
    // returns the synthetic nodes created for them.
    fun layoutAll(nodes: MutableList<UiNode>, indices: List<Int>): List<UiNode> {
        val created = mutableListOf<UiNode>()
        for (i in indices) layoutNode(nodes, i, created)
        return created
    }

    private fun layoutNode(nodes: MutableList<UiNode>, i: Int, out: MutableList<UiNode>) {
        val node = nodes[i]
        // A blank content description falls back to the node text, and that resolved value is
        // stored on any rewritten node.
        val contentDesc = if (node.contentDesc.isBlank()) node.text else node.contentDesc
        val segs = ImageKeywordParser.parseNames(contentDesc)
        if (segs.isEmpty()) return

        val textSegs = segs.filter { !it.isImage }
        val images = segs.filter { it.isImage }
        // Distinct captions, compared case-insensitively.
        val seen = HashSet<String>()
        // The count of distinct captions picks the shape, and the line layout below lays out
        // each distinct caption once.
        val phrases = textSegs.filter { seen.add(it.text.lowercase()) }

        // Zero or one distinct caption. With images but no caption, label is null and nothing is
        // created or changed.
        if (phrases.size <= 1) {
            val label = textSegs.firstOrNull()?.text
            when {
                label != null && images.isEmpty() && fitsLine(label, node.bounds) -> {
                    // A short caption without images: a centered caption element
                    // and a picture box above it.
                    out += singleLineNodes(node, label)
                    if (label != node.text) nodes[i] = node.copy(text = label, contentDesc = contentDesc)
                }
                else -> {
                    if (label != null && label.isNotBlank() && label != node.text) {
                        nodes[i] = node.copy(text = label, contentDesc = contentDesc)
                    }
                }
            }
            return
        }
        // At least two distinct captions here, so textSegs.first() exists.
        out += multiLineNodes(node, phrases, images)
        // The node itself takes the first caption as its text.
        val firstCaption = textSegs.first().text
        if (firstCaption != node.text) nodes[i] = node.copy(text = firstCaption, contentDesc = contentDesc)
    }

    /**
     * At most 16 characters in a near-square box; width 200 needs height 50..360 and at least 190.
     */
    private fun fitsLine(desc: String, b: Bounds): Boolean =
        desc.length <= 16 &&
            b.width in 50..360 && b.height in 50..360 &&
            b.height >= b.width * 0.95

    // A centered caption near the bottom edge, plus one square image box centered
    // in the band above it when that band is large enough.
    private fun singleLineNodes(node: UiNode, desc: String): List<UiNode> {
        val b = node.bounds
        // Height 200 gives 26, clamped to [16, 36].
        val fontSize = (b.height * 0.13).toInt().coerceIn(16, 36)
        val metrics = measureText(desc, fontSize, bold = false)
        val pad = 2
        val bottomInset = (b.height * 0.08).toInt().coerceAtLeast(4)
        // The glyph baseline sits descent plus bottomInset above the bottom edge. Subtracting
        // inkAboveBaseline makes this value the top of the ink.
        val baseline = b.bottom - metrics.descent - bottomInset - metrics.inkAboveBaseline
        val textTop = (baseline - pad).coerceAtLeast(b.top + 1)
        val textBottom = (baseline + metrics.inkH + pad).coerceAtMost(b.bottom)
        val textLeft = (center(b) - (metrics.inkW + 2 * pad) / 2).coerceAtLeast(b.left)
        val textRight = (textLeft + metrics.inkW + 2 * pad).coerceAtMost(b.right)
        val textBounds = Bounds(textLeft, textTop, textRight, textBottom)

        val out = mutableListOf<UiNode>(
            newNode(node, "AXStaticText", desc, "", textBounds)
        )
        // Image box: 70% of the band above the caption, capped by 70% of the
        // node's width, at least 8px.
        val band = (textTop - b.top).coerceAtLeast(0)
        // Band 100 and width 120 give min(70, 84) = 70.
        val size = minOf((band * 0.7).toInt(), ((b.right - b.left) * 0.7).toInt()).coerceAtLeast(8)
        // Centers the box in the band, at least 2px below the top.
        val cy = b.top + ((band - size) / 2).coerceAtLeast(2)
        val cx = center(b)
        // Size is floored at 8, so this is the real check for a tiny band.
        if (size <= 12) return out      // not enough room above the caption
        val left = (cx - size / 2).coerceAtLeast(b.left)
        val box = Bounds(
            left = left,
            top = cy,
            right = (left + size).coerceAtMost(b.right),
            bottom = (cy + size).coerceAtMost(textTop - 1),
        )
        // The image carries the caption as its description and has no text of its own.
        out += newNode(node, "AXImage", "", desc, box)
        return out
    }

    // Caption lines stacked bottom-up, left-aligned with a small inset; the last
    // line is measured bold at the larger size.
    private fun multiLineNodes(
        node: UiNode,
        phrases: List<LabelSegment>,
        images: List<LabelSegment>,
    ): List<UiNode> {
        val b = node.bounds
        // Width 300 gives 12; capped at 16.
        val pad = (b.width * 0.04).toInt().coerceAtMost(16)
        val fs = FontSizes(b.width)
        val metrics = phrases.mapIndexed { k, s ->
            val last = k == phrases.lastIndex
            // The last line uses the 1.05x size as its font size and is bold.
            measureText(s.text, if (last) fs.lastLineFontSize else fs.fontSize, last)
        }

        val baselines = lineBaselines(metrics, b, fs, images.isNotEmpty())

        val out = mutableListOf<UiNode>()

        // The first image gets a box spanning the width above the first line.
        if (images.isNotEmpty()) {
            val firstTop = if (phrases.isNotEmpty()) baselines[0] - metrics[0].inkAboveBaseline
                           else b.top + 1
            val imgRight = (b.right - pad).coerceAtLeast(b.left + 1)
            val rect = Bounds(
                left = (b.left + pad).coerceAtMost(b.right - 1),
                top = b.top,
                right = imgRight,
                bottom = (firstTop - fs.gap).coerceAtLeast(b.top + 1),
            )
            // Only the first image gets a box; later ones are dropped.
            out += newNode(node, "AXImage", "", images.first().text, rect)
        }

        phrases.forEachIndexed { k, s ->
            val m = metrics[k]
            val top = baselines[k] - m.inkAboveBaseline
            val left = b.left + pad
            val rect = Bounds(
                left = left,
                top = (top - fs.inset).coerceAtLeast(b.top + 1),
                right = (left + m.inkW + 2 * fs.inset).coerceIn(left + 1, b.right - pad),
                bottom = (top + m.inkH + fs.inset).coerceAtMost(b.bottom),
            )
            out += newNode(node, "AXStaticText", s.text, "", rect)
        }
        return out
    }

    // Baseline of each line: the last line is placed relative to the bottom edge,
    // earlier lines stack upward separated by the gap.
    private fun lineBaselines(
        metrics: List<TextMetrics>,
        b: Bounds,
        fs: FontSizes,
        hasImage: Boolean,
    ): IntArray {
        val baselines = IntArray(metrics.size)
        if (metrics.isEmpty()) return baselines
        val lastBaseline =
            when {
                // With an image, the last line hugs the bottom. Font 20 and descent 4 give 4 + 11
                // = 15px.
                hasImage -> (metrics.last().descent + (fs.fontSize * 0.55).toInt()).coerceAtLeast(8)
                else -> verticalOffset(metrics, b.height, fs.gap)
            }
        baselines[metrics.lastIndex] =
            (b.bottom - lastBaseline).coerceAtLeast(b.top + metrics.last().ascent)
        for (i in metrics.lastIndex - 1 downTo 0) {
            // Next baseline 300, its ascent 20, gap 3, own descent 5 give 272. Upper lines may
            // rise above the node top; only their rectangles are clamped.
            baselines[i] = baselines[i + 1] - metrics[i + 1].ascent - fs.gap - metrics[i].descent
        }
        return baselines
    }

    // Distance of the last baseline above the bottom edge that roughly centers
    // the text stack vertically.
    private fun verticalOffset(metrics: List<TextMetrics>, height: Int, gap: Int): Int {
        var stack = 0
        metrics.forEachIndexed { k, m ->
            stack += m.inkAboveBaseline +
                (if (k == metrics.lastIndex) m.descent else 0) +
                (if (k < metrics.lastIndex) gap else 0)
        }
        // Height 200 and stack 80 give delta 60. The result is descent + 60, leaving about 60px
        // above and below the stack.
        val delta = (height - stack).coerceAtLeast(0) / 2
        // If the stack is taller than the node, this can go negative; lineBaselines then clamps the
        // baseline.
        return metrics.last().descent + (height - delta - stack)
    }

    private fun center(b: Bounds) = (b.left + b.right) / 2

    /**
     * Synthetic nodes are never interactive and have no id. They inherit enabled and list position
     * from the source and are always synthetic segments, whose bounds
     * [ScreenElementProcessor] leaves as they are.
     */
    private fun newNode(src: UiNode, cls: String, text: String, contentDesc: String, b: Bounds) =
        UiNode(
            text = text, resourceId = "", className = cls, packageName = "",
            contentDesc = contentDesc,
            isClickable = false, isLongClickable = false, isEnabled = src.isEnabled,
            isSelected = false, isFocused = false, isScrollable = false, isPassword = false,
            bounds = b, elementId = "",
            isCheckable = false, isInputField = false, isChecked = false,
            listItemIndex = src.listItemIndex,
            listIndex = src.listIndex, listType = src.listType,
            syntheticIosSegment = true,
        )

    private data class TextMetrics(
        val inkW: Int, val inkH: Int, val inkAboveBaseline: Int,
        val ascent: Int, val descent: Int,
    )

    private fun measureText(text: String, fontSize: Int, bold: Boolean): TextMetrics {
        // Empty text or a non-positive size measures as all zeros.
        if (text.isEmpty() || fontSize <= 0) return TextMetrics(0, 0, 0, 0, 0)
        val fontStyle = if (bold) Font.BOLD else Font.PLAIN
        val font = Font(Font.SANS_SERIF, fontStyle, fontSize)
        val glyphBounds = font.createGlyphVector(measureGraphics.fontRenderContext, text).visualBounds
        val fm = measureGraphics.getFontMetrics(font)
        return TextMetrics(
            inkW = ceil(glyphBounds.width).toInt(),
            inkH = ceil(glyphBounds.height).toInt(),
            inkAboveBaseline = (-glyphBounds.y).toInt().coerceAtLeast(0),
            ascent = fm.ascent,
            descent = fm.descent,
        )
    }

}
