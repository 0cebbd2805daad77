package ru.allevik.apartmentinspector.report.smeta

import android.content.Context
import java.io.IOException

/**
 * Ассеты сметы (assets/templates):
 *  - [MODEL]    — модель шаблона сметы в JSON;
 *  - [TEMPLATE] — файл оформления сметы в xlsx.
 */
object SmetaAssets {
    private const val MODEL = "templates/smeta_model.json"
    const val TEMPLATE = "templates/smeta_template.xlsx"

    @Volatile
    private var cached: SmetaModel? = null

    /** Ленивая загрузка модели, разобранная модель кэшируется. */
    fun model(context: Context): SmetaModel = cached ?: synchronized(this) {
        // Checked again under the lock so that concurrent first calls parse the model only once,
        // and @Volatile publishes it to other threads. A failed read or parse caches nothing, so
        // the next call retries.
        cached ?: SmetaModel.parse(
            context.assets.open(MODEL).bufferedReader(Charsets.UTF_8).use { it.readText() }
        ).also { cached = it }
    }

    /** Байты файла оформления. */
    @Throws(IOException::class)
    fun templateBytes(context: Context): ByteArray =
        context.assets.open(TEMPLATE).use { it.readBytes() }
}
