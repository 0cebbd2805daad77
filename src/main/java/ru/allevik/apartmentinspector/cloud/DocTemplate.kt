/*
 * Pairs each document template's string key with the report format it produces, and rebuilds
 * template sets from key lists.
 */
package ru.allevik.apartmentinspector.cloud

import ru.allevik.apartmentinspector.report.ReportFormat

enum class DocTemplate(val key: String, val format: ReportFormat) {
    PHOTO_REPORT("photo_report", ReportFormat.DOCX),
    DEFECT_SMETA("defect_smeta", ReportFormat.XLSX),
    GESN_SMETA("gesn_smeta", ReportFormat.GESN_SMETA),
    ZAKLYUCHENIE("zaklyuchenie", ReportFormat.ZAKLYUCHENIE);

    companion object {
        /**
         * Unknown keys are skipped and duplicates collapse, so ["photo_report", "x"] yields only
         * PHOTO_REPORT.
         */
        fun fromKeys(keys: Collection<String>): Set<DocTemplate> =
            entries.filter { it.key in keys }.toSet()
    }
}
