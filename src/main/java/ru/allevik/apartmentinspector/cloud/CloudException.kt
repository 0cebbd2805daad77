package ru.allevik.apartmentinspector.cloud

import java.io.IOException

/** Сервер ответил ошибкой (это не сбой связи); [message] — человеческий текст по-русски. */
open class CloudException(message: String, val status: Int = 0) : IOException(message)

/** Сервер отверг вход или токен (HTTP 401/403). */
class CloudAuthException(message: String, status: Int = 401) : CloudException(message, status)
