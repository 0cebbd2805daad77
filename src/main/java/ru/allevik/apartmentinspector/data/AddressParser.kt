package ru.allevik.apartmentinspector.data

/**
 * Разделяет полный адрес на улицу, дом и квартиру
 * для заполнения полей Закладки.
 */
object AddressParser {

    data class Parsed(val street: String, val house: String, val apartment: String)

    private val APARTMENT_PATTERN = Regex("""(?:квартира|кв\.)\s*№?\s*([0-9A-Za-zА-Яа-я]+)""", RegexOption.IGNORE_CASE)
    // "д." and "дом" count only as words of their own, not inside a street name such as "Домодедовская".
    private val HOUSE_PATTERN = Regex("""(?<!\p{L})(?:д\.|дом(?!\p{L}))\s*№?\s*([0-9A-Za-zА-Яа-я]+)""", RegexOption.IGNORE_CASE)

    fun parse(address: String): Parsed {
        /**
         * Only the first match counts, and a missing part becomes an empty string.
         */
        val apartment = APARTMENT_PATTERN.find(address)?.groupValues?.get(1).orEmpty()
        val house = HOUSE_PATTERN.find(address)?.groupValues?.get(1).orEmpty()
        /**
         * Matched parts are cut out and leftover empty comma pieces dropped, so "ул. Ленина, д. 5,
         * кв. 12" gives street "ул. Ленина", house "5", apartment "12".
         */
        val street = address
            .replace(APARTMENT_PATTERN, "")
            .replace(HOUSE_PATTERN, "")
            .split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .joinToString(", ")
        return Parsed(street, house, apartment)
    }

    /** Берёт значение из поля Закладки, а если оно пустое — парсит адрес. */
    fun resolveStreet(zaklField: String?, address: String): String =
        if (zaklField.isNullOrBlank()) parse(address).street else zaklField

    /**
     * A whitespace-only field counts as empty and falls back to parsing.
     */
    fun resolveHouse(zaklField: String?, address: String): String =
        if (zaklField.isNullOrBlank()) parse(address).house else zaklField

    fun resolveApartment(zaklField: String?, address: String): String =
        if (zaklField.isNullOrBlank()) parse(address).apartment else zaklField
}
