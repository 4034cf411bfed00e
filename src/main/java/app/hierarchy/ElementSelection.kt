package app.hierarchy

import kotlin.comparisons.compareBy

/**
 * The smallest node whose bounds contain point ([x], [y]), or `null`. Ties go to the higher
 * semantic-priority node, then to the later node in the list.
 */
fun List<UiNode>.findSmallestAt(x: Int, y: Int): UiNode? = withIndex()
  .filter { (_, node) -> node.bounds.contains(x, y) }
  .minWithOrNull(
    compareBy<IndexedValue<UiNode>> { (_, node) ->
      node.bounds.width.toLong() * node.bounds.height
    }.thenBy { (_, node) -> -priorityScore(node) }.thenBy { (index, _) ->
      // Final tiebreak: a negative index prefers later elements over earlier ones.
      -index
    },
  )?.value

/**
 * Semantic priority of a node, by how addressable it is. Used only as a tiebreak among
 * nodes with the same on-screen area.
 */
private fun priorityScore(node: UiNode): Int {
  var score = 0
  if (node.text.isNotBlank()) score += 5
  if (node.contentDesc.isNotBlank()) score += 4
  if (node.testTag.isNotBlank()) score += 3
  if (node.resourceId.isNotBlank()) score += 2
  if (node.isInputField) score += 1
  // A clickable node with no text, contentDesc or testTag ranks below labelled ones, e.g. one with
  // only a resourceId scores 2 - 3 = -1.
  if (node.isClickable && node.isBareElement) score -= 3
  return score
}

/**
 * resourceId is not considered, so an id-only node still counts as bare.
 */
private val UiNode.isBareElement: Boolean get() = text.isBlank() && contentDesc.isBlank() && testTag.isBlank()

/** The text values of this list, collapsed to a single trimmed line and de-duplicated, top-to-bottom then left-to-right. */
fun List<UiNode>.textsOf(): List<String> = distinctSortedBy(this) { text.replace(MULTI_SPACE, " ").trim() }

/**
 * The class names of this list after their last '.', skipping `UIAccessibilityElement` nodes,
 * de-duplicated, top-to-bottom then left-to-right.
 */
fun List<UiNode>.simpleClassNames(): List<String> = distinctSortedBy(this) {
  // Mapping to "" lets the blank filter drop these nodes.
  if (className ==
    "UIAccessibilityElement"
  ) {
    ""
  } else {
    // A name without '.' is returned whole.
    className.substringAfterLast('.')
  }
}

/** The trimmed test tags of this list, de-duplicated, top-to-bottom then left-to-right. */
fun List<UiNode>.idsOf(): List<String> = distinctSortedBy(this) { testTag.trim() }

private fun distinctSortedBy(nodes: List<UiNode>, from: UiNode.() -> String): List<String> {
  // add returns false for repeats, so only the first occurrence in sorted order survives.
  val seen = LinkedHashSet<String>()
  // The sort is stable, so nodes with equal position and area keep their list order.
  return nodes
    .sortedWith(
      compareBy<UiNode> { it.bounds.top }.thenBy { it.bounds.left }
        .thenBy { it.bounds.width.toLong() * it.bounds.height },
    )
    .map(from).filter { it.isNotBlank() }.filter(seen::add).toList()
}

/**
 * Collapses any whitespace run, newlines included: "a\n  b" becomes "a b".
 */
private val MULTI_SPACE = Regex("\\s+")
