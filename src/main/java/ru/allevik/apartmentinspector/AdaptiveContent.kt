package ru.allevik.apartmentinspector

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * На компактном окне содержимое занимает всю ширину; на более широких оно по центру
 * и не шире удобной для чтения колонки.
 */
@Composable
fun AdaptiveContent(widthClass: WindowWidthSizeClass, content: @Composable () -> Unit) {
    val maxWidth = if (widthClass == WindowWidthSizeClass.Compact) Dp.Infinity else 720.dp
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Box(Modifier.widthIn(max = maxWidth).fillMaxWidth().fillMaxHeight()) {
            content()
        }
    }
}
