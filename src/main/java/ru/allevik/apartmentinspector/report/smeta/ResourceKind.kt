package ru.allevik.apartmentinspector.report.smeta

/** Тип ресурса в смете. */
enum class ResourceKind { LABOR, MACHINE, MACHINIST, MATERIAL, UNPRICED }
