package app.hierarchy

/**
 * The kind of relation a placement constraint demands. [directional] relations
 * (below/above/left/right) are checked geometrically against the target's box; group relations
 * ([CONTAINS_CHILD], [SIBLING_OF]) are checked against the parent structure.
 */
enum class PlacementRelation(val directional: Boolean) {
    BELOW(directional = true),
    ABOVE(directional = true),
    LEFT_OF(directional = true),
    RIGHT_OF(directional = true),
    CONTAINS_CHILD(directional = false),
    SIBLING_OF(directional = false),
    ;

    companion object {
        /**
         * Uses valueOf, so a name must match a constant exactly, including case; anything else
         * throws IllegalArgumentException.
         */
        fun parse(name: String): PlacementRelation = valueOf(name)
    }
}
