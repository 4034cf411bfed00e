package app.hierarchy

import java.io.File

/**
 * Example: reads a hierarchy file (uiautomator XML when it starts with `<`, else the wire or
 * WebDriverAgent JSON), and prints each form node with its label, bounds and suggested commands.
 */
fun main(args: Array<String>) {
    require(args.size == 1) { "usage: HierarchyExample <hierarchy file>" }
    val raw = File(args[0]).readText()
    val index = if (raw.startsWith("<")) HierarchyParser2.parseHierarchy(raw) else SnapshotParser.parseSnapshot(raw)
    for (node in FormFieldFinder.extractFields(index)) {
        val b = node.bounds
        println("${node.className} text=\"${node.text}\" label=\"${node.label}\" [${b.left},${b.top}][${b.right},${b.bottom}]")
        for (command in actionsFor(node)) println("    ${command.code}")
    }
}
