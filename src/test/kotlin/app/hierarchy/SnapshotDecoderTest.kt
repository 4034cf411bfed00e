package app.hierarchy

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SnapshotDecoderTest {
    private fun snapshot(vararg elements: String) =
        """{"x":0,"y":0,"width":400,"height":800,"elements":[
        {"role":"AXGroup","x":0,"y":0,"width":400,"height":800},${elements.joinToString(",")}]}"""

    @Test
    fun `a repeated caption is laid out once`() {
        val nodes = SnapshotDecoder.decodeElements(
            snapshot("""{"role":"AXCell","description":"Beach, Sunset, beach","x":0,"y":100,"width":300,"height":300}"""),
            400, 800,
        )
        val captions = nodes.filter { it.syntheticIosSegment }.map { it.text }
        assertEquals(listOf("Beach", "Sunset"), captions)
    }
}
