package ru.allevik.apartmentinspector.ui.objects

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// Сдвигает ползунок на `delta`, удерживая смещение в пределах от 0 до `maxOffsetPx`.
internal suspend fun snapSwipeOffset(
    offsetX: Animatable<Float, AnimationVector1D>,
    delta: Float,
    maxOffsetPx: Float,
) {
    // Jumps without animation; e.g. value 90, delta 30, max 100 gives 100.
    offsetX.snapTo((offsetX.value + delta).coerceIn(0f, maxOffsetPx))
}
