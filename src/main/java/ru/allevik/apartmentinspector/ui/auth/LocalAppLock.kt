package ru.allevik.apartmentinspector.ui.auth

import androidx.compose.runtime.staticCompositionLocalOf

/** Замок приложения для экранов; его предоставляет MainActivity. */
val LocalAppLock = staticCompositionLocalOf<AppLock> { error("AppLock не предоставлен") }
