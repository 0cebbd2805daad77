package ru.allevik.apartmentinspector.data

/** Экранирует слово запроса для буквального поиска в регулярном выражении. */
internal val findItemEscape: (String) -> CharSequence = { Regex.escape(it) }
