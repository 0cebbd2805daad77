package ru.allevik.apartmentinspector.report

/** Текст для XML-частей отчётов: экранирование и удаление символов, недопустимых в XML 1.0. */
object XmlSanitizer {
    fun escape(text: String): String {
        val sb = StringBuilder(text.length + 16)
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                c == '&' -> sb.append("&amp;")
                c == '<' -> sb.append("&lt;")
                c == '>' -> sb.append("&gt;")
                c == '"' -> sb.append("&quot;")
                c == '\'' -> sb.append("&apos;")
                // Only a complete surrogate pair is kept; a lone half is dropped.
                Character.isHighSurrogate(c) && i + 1 < text.length && Character.isLowSurrogate(text[i + 1]) -> {
                    sb.append(c).append(text[i + 1]); i++
                }
                Character.isSurrogate(c) -> {}
                c == '\t' || c == '\n' || c == '\r' -> sb.append(c)
                c < ' ' || c == '\uFFFE' || c == '\uFFFF' -> {}
                else -> sb.append(c)
            }
            i++
        }
        return sb.toString()
    }
}
