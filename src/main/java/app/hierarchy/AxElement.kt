package app.hierarchy

import kotlinx.serialization.Serializable

/** One element of an [AxSnapshot]: its role, texts and frame in screen coordinates. */
@Serializable
data class AxElement(
    val role: String = "",
    val subrole: String = "",
    val label: String = "",
    val title: String = "",
    val value: String = "",
    val description: String = "",
    val identifier: String = "",
    val x: Double = 0.0,
    val y: Double = 0.0,
    val width: Double = 0.0,
    val height: Double = 0.0,
    val isEnabled: Boolean = true,
    val isFocused: Boolean = false,
    val index: Int = -1,
)
