package app.hierarchy

/** The shape of a list that [LayoutPlanner] detects. */
enum class ListType { LIST, GRID, CAROUSEL }
