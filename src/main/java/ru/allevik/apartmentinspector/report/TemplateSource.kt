package ru.allevik.apartmentinspector.report

/**
 * Template bytes by path; each implementation decides how paths resolve.
 */
interface TemplateSource {
    /** Байты шаблона по пути. */
    fun bytes(path: String): ByteArray
}
