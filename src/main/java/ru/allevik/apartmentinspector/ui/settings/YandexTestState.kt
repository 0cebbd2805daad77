package ru.allevik.apartmentinspector.ui.settings

/**
 * Private, so only code in this file can use it.
 */
private sealed class YandexTestState {
    object Idle : YandexTestState()
    object Loading : YandexTestState()
    object Success : YandexTestState()
    data class Error(val message: String) : YandexTestState()
}
