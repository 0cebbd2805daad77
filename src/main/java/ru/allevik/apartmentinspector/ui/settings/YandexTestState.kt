package ru.allevik.apartmentinspector.ui.settings

/**
 * Internal, so YandexDiskSyncScreen can hold and show it.
 */
internal sealed class YandexTestState {
    object Idle : YandexTestState()
    object Loading : YandexTestState()
    object Success : YandexTestState()
    data class Error(val message: String) : YandexTestState()
}
