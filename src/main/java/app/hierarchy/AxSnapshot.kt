package app.hierarchy

import kotlinx.serialization.Serializable

/**
 * A desktop accessibility snapshot: the captured area and its elements in screen coordinates.
 * [error] is set when the capture failed.
 */
@Serializable
data class AxSnapshot(
    val x: Double = 0.0,
    val y: Double = 0.0,
    val width: Double = 0.0,
    val height: Double = 0.0,
    val elements: List<AxElement> = emptyList(),
    val error: String? = null,
)
