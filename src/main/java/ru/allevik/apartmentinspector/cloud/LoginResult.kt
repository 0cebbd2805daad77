package ru.allevik.apartmentinspector.cloud

import org.json.JSONObject

/** Результат аутентификации: токен и данные пользователя. */
data class LoginResult(
    val token: String,
    val user: JSONObject,
)
