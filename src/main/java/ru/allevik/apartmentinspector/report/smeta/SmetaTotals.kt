package ru.allevik.apartmentinspector.report.smeta

/**
 * All fields default to 0.0, so an empty estimate gives zero totals; the two hours fields hold
 * hours, the rest hold money.
 */
data class SmetaTotals(
    val direct: Double = 0.0,     // прямые затраты
    val labor: Double = 0.0,       // ФОТ основной
    val machines: Double = 0.0,    // эксплуатация машин
    val machinists: Double = 0.0,  // ФОТ машинистов
    val materials: Double = 0.0,   // материалы
    val fot: Double = 0.0,         // итоговый ФОТ
    val overhead: Double = 0.0,    // накладные расходы
    val profit: Double = 0.0,      // сметная прибыль
    val total: Double = 0.0,       // всего
    /** Нормативные часы. */
    val laborHours: Double = 0.0,
    val machinistHours: Double = 0.0,
)
