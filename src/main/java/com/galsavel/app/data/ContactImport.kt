package com.galsavel.app.data

/**
 * Reads a picked file into contacts for the import preview. It takes the kinds the picker offers: CSV, and
 * other delimited text (tab- or semicolon-separated, or plain lines). A first line that names its columns
 * ("name", "phone", "mobile", "number") says which is which; else the cell that holds a phone number is the
 * phone and the first other cell is the name. Rows without a phone number, and numbers seen before, are
 * counted as skipped.
 */
object ContactImport {

    /** Parses [bytes] of the file [name]; a .tsv file is split at tabs, any other at its first line's most common separator. */
    fun parse(bytes: ByteArray, name: String): ParseResult {
        val lines = bytes.decodeToString().removePrefix("\uFEFF").lines().filter { it.isNotBlank() }
        if (lines.isEmpty()) return ParseResult(emptyList())
        val sep = if (name.endsWith(".tsv", true)) '\t' else listOf(',', '\t', ';').maxBy { c -> lines.first().count { it == c } }
        val rows = lines.map { cells(it, sep) }
        val head = rows.first().map { it.lowercase() }
        val phoneCol = head.indexOfFirst { h -> listOf("phone", "mobile", "number", "contact").any { it in h } }
        val nameCol = head.indexOfFirst { "name" in it }
        val body = if (phoneCol >= 0 && phone(rows.first()[phoneCol]) == null) rows.drop(1) else rows
        val seen = mutableSetOf<String>()
        val contacts = mutableListOf<Contact>()
        var skipped = 0
        body.forEach { row ->
            val at = if (phoneCol >= 0) phoneCol else row.indexOfFirst { phone(it) != null }
            val number = row.getOrNull(at)?.let(::phone)
            if (number == null || !seen.add(number)) {
                skipped++
                return@forEach
            }
            val who = (if (nameCol >= 0) row.getOrNull(nameCol) else row.filterIndexed { i, c -> i != at && c.isNotBlank() }.firstOrNull())
            contacts += Contact(name = who?.takeIf { it.isNotBlank() }, phone = number)
        }
        return ParseResult(contacts, skipped)
    }

    /** One line's cells; double quotes around a cell (with "" for a quote inside) are taken off. */
    private fun cells(line: String, sep: Char): List<String> {
        val out = mutableListOf<String>()
        val cell = StringBuilder()
        var quoted = false
        var i = 0
        while (i < line.length) {
            val c = line[i]
            when {
                c == '"' && quoted && line.getOrNull(i + 1) == '"' -> { cell.append('"'); i++ }
                c == '"' -> quoted = !quoted
                c == sep && !quoted -> { out += cell.toString().trim(); cell.clear() }
                else -> cell.append(c)
            }
            i++
        }
        return out + cell.toString().trim()
    }

    /** The phone number a cell holds, its spaces, dashes and brackets taken out; null when it holds none. */
    private fun phone(cell: String): String? {
        val number = cell.trim().filterNot { it in " -().\u00A0" }
        val digits = number.removePrefix("+")
        return number.takeIf { digits.length in 10..15 && digits.all(Char::isDigit) }
    }
}
