/*
 * Formats estimate figures for display: money with fixed separators and two decimals, and volumes
 * through the shared room-geometry formatter.
 */
package ru.allevik.apartmentinspector.ui.estimate

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import ru.allevik.apartmentinspector.data.RoomGeometryFormulas

/** Рубли с копейками и пробелом между разрядами: 12345.6 → «12 345,60 ₽». */
fun money(value: Double): String {
    // The separators are set explicitly, so the output ignores the locale's own: 0.5 → «0,50 ₽».
    val symbols = DecimalFormatSymbols().apply {
        groupingSeparator = ' '
        decimalSeparator = ','
    }
    return DecimalFormat("#,##0.00", symbols).format(value) + " ₽"
}

/** Объём в стиле приложения: 2.0 → «2», 1.594 → «1,59». */
fun number(value: Double): String = RoomGeometryFormulas.formatMeters(value)
