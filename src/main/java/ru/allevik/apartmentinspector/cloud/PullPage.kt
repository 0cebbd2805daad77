package ru.allevik.apartmentinspector.cloud

import org.json.JSONObject

/** Страница изменений из облака для подтягивания. */
data class PullPage(
    val changes: List<JSONObject>,
    val next: Long,
    val more: Boolean,
)
