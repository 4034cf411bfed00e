package app.hierarchy

/**
 * A screen rectangle in pixels. [right] and [bottom] are exclusive, so [width] is `right - left`.
 */
data class Bounds(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    val width: Int get() = right - left
    val height: Int get() = bottom - top
    val centerX: Int get() = (left + right) / 2
    val centerY: Int get() = (top + bottom) / 2

    /** True when ([x], [y]) lies inside: left and top inclusive, right and bottom exclusive. */
    fun contains(x: Int, y: Int): Boolean = x >= left && x < right && y >= top && y < bottom
}
