/*
 * Holds one cloud login session, with derived views of which report formats its templates permit
 * and which name to display.
 */
package ru.allevik.apartmentinspector.cloud

import ru.allevik.apartmentinspector.report.ReportFormat

/** Сессия входа в облако: что активировано и чем разрешено пользоваться. */
data class CloudSession(
    val serverUrl: String,
    val token: String,
    val username: String,
    val displayName: String,
    val company: String,
    val templates: Set<DocTemplate>,
    val demo: Boolean = false,
    val subscriptionUntil: Long? = null,
    val inspectionLimit: Int? = null,
    val inspectionsLeft: Int? = null,
) {
    /**
     * Recomputed on every read; an empty template set yields no allowed formats.
     */
    val allowedFormats: Set<ReportFormat> get() = templates.map { it.format }.toSet()
    /**
     * A blank display name such as "  " falls back to the username.
     */
    val title: String get() = displayName.ifBlank { username }
}
