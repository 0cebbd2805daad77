package ru.allevik.apartmentinspector.report

/** Формат отчёта: [title] — название в окне выбора отчёта, [fileName] — имя файла в папке отчёта. */
enum class ReportFormat(val title: String, val fileName: String) {
    DOCX("Фотоотчёт (DOCX)", "Фотоотчёт.docx"),
    XLSX("Дефектная смета (XLSX)", "Дефектная смета.xlsx"),
    GESN_SMETA("Смета ГЭСН (XLSX)", "Смета ГЭСН.xlsx"),
    ZAKLYUCHENIE("Заключение (DOCX)", "Заключение.docx"),
}
