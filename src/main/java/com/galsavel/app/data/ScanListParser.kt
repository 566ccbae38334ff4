package com.galsavel.app.data

/**
 * Finds Indian phone numbers, with the names beside them, in text read from a list: pasted text or
 * the rows a photo's text recognition gives. Nothing leaves the phone.
 */
object ScanListParser {

    /**
     * One number found. [phone] is the 10-digit mobile number when [valid], else the digits as read;
     * [name] is the rest of its line, if any; [duplicate] marks a number already found higher up;
     * [line] is the index of the line it was read from.
     */
    data class Row(val name: String?, val phone: String, val valid: Boolean, val duplicate: Boolean, val line: Int)

    /** Runs of digits, allowing a leading + and spaces, dots or dashes between them. */
    private val number = Regex("""\+?\d[\d .\-]{6,}\d""")

    /**
     * The number's 10-digit national form, which compares numbers however they are written
     * ("+91 98110 00004", "098110 00004", "9811000004"), or null when it is no Indian mobile number.
     */
    fun key(phone: String): String? {
        val digits = phone.filter(Char::isDigit)
        val national = when {
            digits.length == 12 && digits.startsWith("91") -> digits.drop(2)
            digits.length == 11 && digits.startsWith("0") -> digits.drop(1)
            else -> digits
        }
        return national.takeIf { it.length == 10 && it[0] in '6'..'9' }
    }

    /** The numbers of pasted [text], a line at a time. */
    fun parse(text: String): List<Row> = parseLines(text.lines())

    /** The numbers of [lines], each with the text of its line (less numbers and separators) as its name. */
    fun parseLines(lines: List<String>): List<Row> {
        val seen = HashSet<String>()
        return lines.flatMapIndexed { i, line ->
            val found = number.findAll(line).toList()
            val name = found.fold(line) { rest, m -> rest.replace(m.value, " ") }
                .trim { !it.isLetter() }.replace(Regex("""\s+"""), " ").ifBlank { null }
            found.map { m ->
                val key = key(m.value)
                Row(name, key ?: m.value.filter(Char::isDigit), key != null, key != null && !seen.add(key), i)
            }
        }
    }
}
