package app.hierarchy

/**
 * The first command flagged primary is the one addFallbackSteps re-targets, so each branch must
 * add its primary command before the others.
 */
fun actionsFor(node: UiNode): List<UiNode.Command> = buildList {
  when {
    node.isInputField -> {
      addInteractionSteps(node)
    }
    node.isClickable -> {
      add(UiNode.Command("tap", formatCall("tap", selectorFor(node)), primary = true))
      add(UiNode.Command("assertVisible", formatCall("assertVisible", selectorFor(node))))
      add(UiNode.Command("longPress", formatCall("longPress", selectorFor(node))))
    }
    else -> {
      add(
        UiNode.Command(
          "assertVisible",
          formatCall("assertVisible", selectorFor(node)),
          primary = true,
        ),
      )
      add(UiNode.Command("tap", formatCall("tap", selectorFor(node))))
      if (node.text.isNotBlank()) add(UiNode.Command("copyText", formatCall("copyText", selectorFor(node))))
    }
  }
  // Runs after the branch so a primary command exists. scrollTo is added later and so never
  // becomes the fallback base.
  addFallbackSteps(node)
  if (node.isScrollable) {
    // Quoted text is used only when there is no testTag. Otherwise the literal "element" is
    // passed.
    val arg = if (node.testTag.isBlank() && node.text.isNotBlank()) node.text.quote() else "\"element\""
    add(UiNode.Command("scrollTo", formatCall("scrollTo", arg)))
  }
}

/**
 * Best selector for a node. Prefers a `testTag`, then visible text, then a
 * `label()` from an accessibility description, then the resource id, and finally the class name.
 */
private fun selectorFor(node: UiNode): String = when {
  node.testTag.isNotBlank() -> "id(${node.testTag.quote()})"
  node.text.isNotBlank() -> node.text.quote()
  node.contentDesc.isNotBlank() -> "label(${node.contentDesc.quote()})"
  node.resourceId.isNotBlank() -> "id(${node.resourceId.quote()})"
  else -> "className(${node.className.quote()})"
}

/**
 * The raw `resource-id` selector to offer when [selectorFor] resolves on visible text.
 */
private fun idSelector(node: UiNode): String? = if (node.text.isNotBlank() && node.resourceId.isNotBlank() && node.testTag.isBlank()) {
  "id(${node.resourceId.quote()})"
} else {
  null
}

/**
 * Adds the interaction primitives for a text field: tap to focus, type a value, then verify
 * and/or erase.
 */
private fun MutableList<UiNode.Command>.addInteractionSteps(node: UiNode) {
  add(UiNode.Command("tap", formatCall("tap", selectorFor(node)), primary = false))
  // This type call has no target and relies on the tap above focusing the field, so the tap must
  // come first.
  add(UiNode.Command("type", formatCall("type", "\"your text\""), primary = true))

  // Offer typing directly into the field, addressed by its selector.
  val selector = bestSelector(node)
  if (selector != null) {
    val fieldName =
      when {
        node.contentDesc.isNotBlank() -> node.contentDesc
        node.text.isNotBlank() -> node.text
        node.hintText.isNotBlank() -> node.hintText
        node.testTag.isNotBlank() -> node.testTag
        else -> node.resourceId.substringAfterLast("/")
      }
    add(UiNode.Command("type → $fieldName", formatCall("type", "\"your text\", into = $selector")))
  }

  // If hint differs from contentDesc/text and is not the selector above already, also offer
  // hintText as selector.
  if (node.hintText.isNotBlank() && node.contentDesc != node.hintText && node.text != node.hintText && selector != "label(${node.hintText.quote()})") {
    add(UiNode.Command("type (hint: ${node.hintText})", formatCall("type", "\"your text\", into = label(${node.hintText.quote()})")))
  }

  // Assert the field is visible after typing, and erase to clear it.
  add(UiNode.Command("assertVisible", formatCall("assertVisible", selectorFor(node))))
  // The erase count is fixed and does not depend on the field's current text length.
  add(UiNode.Command("erase", "erase(20)"))
}

/**
 * Best selector for a text field: testTag > contentDesc > text > hintText > resourceId.
 * Returns null if no meaningful selector exists.
 */
private fun bestSelector(node: UiNode): String? = when {
  node.testTag.isNotBlank() -> "id(${node.testTag.quote()})"
  node.contentDesc.isNotBlank() -> "label(${node.contentDesc.quote()})"
  node.text.isNotBlank() -> "label(${node.text.quote()})"
  node.hintText.isNotBlank() -> "label(${node.hintText.quote()})"
  node.resourceId.isNotBlank() -> "id(${node.resourceId.quote()})"
  else -> null
}

private fun MutableList<UiNode.Command>.addFallbackSteps(node: UiNode) {
  // Falls back to the first command when none is flagged. Returns on an empty list.
  val primary = firstOrNull { it.primary } ?: firstOrNull() ?: return
  // Text-field commands get no fallback variants.
  if (primary.label == "type") return
  // Non-null only when selectorFor chose visible text. For example, text "OK" with resourceId
  // "app:id/ok" adds tap(id("app:id/ok")).
  idSelector(node)?.let { add(UiNode.Command("${primary.label} (by id)", formatCall(primary.label, it))) }
  // A negative index means no list position. Index 2 on text "OK" gives tap("OK".index(2)).
  if (node.listItemIndex >= 0) {
    add(
      UiNode.Command(
        "${primary.label} (index: ${node.listItemIndex})",
        formatCall(primary.label, "${selectorFor(node)}.index(${node.listItemIndex})"),
      ),
    )
  }
}

/** Renders a command invocation. */
private fun formatCall(name: String, args: String) = "$name($args)"

/** Renders a value as a double-quoted string literal with escaping. */
fun String.quote(): String {
  val sb = StringBuilder()
  sb.append('"')
  var i = 0
  while (i < length) {
    val ch = this[i]
    val next = getOrNull(i + 1)

    when {
      // Standard escapes for all strings
      ch == '"' -> sb.append("\\\"")
      ch == '\\' -> sb.append("\\\\")
      ch == '\n' -> sb.append("\\n")
      ch == '\t' -> sb.append("\\t")
      ch == '\r' -> sb.append("\\r")

      // Escape $ if it would be interpreted as variable reference
      ch == '$' && next != null && (next.isLetter() || next == '_' || next == '{') -> {
        sb.append("\\$")
      }

      // Escape @ only in ambiguous contexts
      ch == '@' && isAtSignAmbiguous(this, i) -> sb.append("\\@")

      else -> sb.append(ch)
    }
    i++
  }
  sb.append('"')
  return sb.toString()
}

/**
 * Determines if @ is ambiguous (could be interpreted as metadata field).
 * Heuristic: escape @ if it is not preceded by an ASCII letter, digit, '_' or '-' and is
 * followed by a letter or '_'; otherwise leave it alone.
 */
private fun isAtSignAmbiguous(s: String, pos: Int): Boolean {
  // getOrNull yields null at either end of the string, so a leading or trailing @ needs no bounds
  // check.
  val prev = s.getOrNull(pos - 1)
  val next = s.getOrNull(pos + 1)

  // An @ directly after a word character (e.g. "first@domain") is left alone.
  val afterWordChar = prev != null &&
    (prev in 'a'..'z' || prev in 'A'..'Z' || prev in '0'..'9' || prev == '_' || prev == '-')
  // "@home" becomes "\@home" and "x @y" is escaped. "a@b" and "@1" are left alone.
  return !afterWordChar && next != null && (next.isLetter() || next == '_')
}
