/*
 * Backs the object detail screen: it exposes the inspection object and its rooms as repository
 * flows, keeps per-room aggregates and a whole-object estimate total on demand, and passes edits
 * to the repository. Report generation loads report data, computes the estimate, exports the
 * chosen formats, then may sync to Yandex Disk and upload to the cloud, all off the main thread,
 * and replies through a callback. The isGenerating flag blocks overlapping generations and is
 * cleared on both normal completion and cancellation. Summaries and the total are not recomputed
 * automatically; callers must invoke the refresh methods.
 */
package ru.allevik.apartmentinspector.ui.object_detail

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.allevik.apartmentinspector.cloud.CloudManager
import ru.allevik.apartmentinspector.data.InspectionObject
import ru.allevik.apartmentinspector.data.InspectionRepository
import ru.allevik.apartmentinspector.data.RoomEntity
import ru.allevik.apartmentinspector.report.ReportExporter
import ru.allevik.apartmentinspector.report.ReportFormat
import ru.allevik.apartmentinspector.report.smeta.SmetaAssets
import ru.allevik.apartmentinspector.report.smeta.SmetaAutoFill
import ru.allevik.apartmentinspector.report.smeta.SmetaCalculator
import ru.allevik.apartmentinspector.yadisk.YandexDiskSettings
import ru.allevik.apartmentinspector.yadisk.YandexDiskSync

/**
 * View-model экрана детализации объекта.
 * Следит за объектом и его списком помещений, управляет добавлением/удалением и генерацией отчёта.
 */
class ObjectDetailViewModel(
    private val repository: InspectionRepository,
    private val cloud: CloudManager,
    private val objectId: Long,
) : ViewModel() {
    /**
     * Upstream collection runs only while there are subscribers and stays alive 5 seconds after
     * the last one leaves; until the first emission the value is null.
     */
    val obj: StateFlow<InspectionObject?> = repository.observeObject(objectId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * Same sharing rule, with emptyList until the repository emits, so reading rooms.value before
     * loading gives an empty list.
     */
    val rooms: StateFlow<List<RoomEntity>> = repository.observeRooms(objectId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** Сводки по помещениям: id → [RoomSummary]. Обновляются по запросу [refreshRoomSummaries]. */
    private val _roomSummaries = MutableStateFlow<Map<Long, RoomSummary>>(emptyMap())
    val roomSummaries: StateFlow<Map<Long, RoomSummary>> = _roomSummaries.asStateFlow()

    /** Итог зашитой локальной сметы (с НДС) по всему объекту, или null, пока не считалась. */
    private val _smetaTotal = MutableStateFlow<Double?>(null)
    val smetaTotal: StateFlow<Double?> = _smetaTotal.asStateFlow()

    /** Пересчитывает итог сметы по объекту. */
    fun refreshSmetaTotal(context: Context) {
        val app = context.applicationContext
        viewModelScope.launch {
            // When there is no report data, the previous total is left as it was.
            val data = repository.loadReportData(objectId) ?: return@launch
            val overrides = repository.getSmetaIndexOverrides()
            // Auto-fill and the calculation run on the Default dispatcher; the result is assigned
            // back on the launching context.
            val total = withContext(Dispatchers.Default) {
                val params = SmetaAutoFill.fromDefects(data).params
                SmetaCalculator.calculate(SmetaAssets.model(app), params, overrides).totalWithVat
            }
            _smetaTotal.value = total
        }
    }

    /** Пересчитывает агрегаты по зонам/дефектам для всех помещений объекта. */
    fun refreshRoomSummaries() {
        viewModelScope.launch {
            val out = LinkedHashMap<Long, RoomSummary>()
            // Iterates the current snapshot of rooms; if that flow has no subscribers or has not
            // emitted yet, the resulting map is empty.
            for (room in rooms.value) {
                val zws = repository.loadZonesWithDefects(room.id)
                val defectsCount = zws.sumOf { it.defects.size }
                // Photos are summed over every defect of every zone: one zone whose defects have 2
                // and 0 photos plus a zone with one 3-photo defect gives zoneCount 2, defectCount
                // 3, photoCount 5.
                val photosCount = zws.sumOf { zw -> zw.defects.sumOf { it.photos.size } }
                out[room.id] = RoomSummary(zoneCount = zws.size, defectCount = defectsCount, photoCount = photosCount)
            }
            // The map is published once, after all rooms are loaded, so observers never see it
            // half filled; LinkedHashMap keeps the rooms' order.
            _roomSummaries.value = out
        }
    }

    /** true, пока идёт сборка отчёта. Защищает от повторного запуска. */
    private val _isGenerating = MutableStateFlow(false)
    val isGenerating: StateFlow<Boolean> = _isGenerating.asStateFlow()

    fun addRoom(name: String) {
        // Blank names are ignored; other names are stored trimmed.
        if (name.isBlank()) return
        viewModelScope.launch { repository.addRoom(objectId, name.trim()) }
    }

    fun deleteRoom(room: RoomEntity) {
        viewModelScope.launch { repository.deleteRoom(room) }
    }

    fun updateObjectDetails(
        title: String,
        address: String,
        clientName: String?,
        clientPassport: String?,
        zaklStreetAddress: String?,
        zaklHouseNumber: String?,
        zaklApartmentNumber: String?,
    ) {
        // If the object has not been loaded yet, the edit is dropped; otherwise copy keeps every
        // field not passed here.
        val current = obj.value ?: return
        viewModelScope.launch {
            repository.updateObject(
                current.copy(
                    title = title,
                    address = address,
                    clientName = clientName,
                    clientPassport = clientPassport,
                    zaklStreetAddress = zaklStreetAddress,
                    zaklHouseNumber = zaklHouseNumber,
                    zaklApartmentNumber = zaklApartmentNumber,
                ),
            )
        }
    }

    /**
     * Собирает выбранные отчёты и при включённом «Яндекс.Диске» синхронизирует
     * папку первого полученного файла; затем отправляет файлы в облако.
     *
     * @param formats какие форматы отчёта нужны.
     * @param onResult вызывается в главном потоке по итогу: список файлов либо текст ошибки.
     */
    fun generateReport(
        context: Context,
        formats: Set<ReportFormat>,
        onResult: (ReportGenerationResult) -> Unit,
    ) {
        // The flag is set before launching, so a second call during a running generation returns
        // without ever calling onResult.
        if (_isGenerating.value) return  // защита от повторного запуска
        _isGenerating.value = true

        val app = context.applicationContext
        viewModelScope.launch {
            val result = try {
                // error throws IllegalStateException, which the Throwable branch turns into a
                // Failure carrying this message.
                val data = repository.loadReportData(objectId)
                    ?: error("Объект не найден")
                val priceMap = repository.getPriceMap()
                // Сметные данные: автозаполнение по дефектам + переопределения индексов.
                val params = SmetaAutoFill.fromDefects(data).params
                val indexOverrides = repository.getSmetaIndexOverrides()
                // Расчёт сметы, экспорт и выгрузка — вне главного потока.
                withContext(Dispatchers.IO) {
                    val smetaModel = SmetaAssets.model(app)
                    val smeta = SmetaCalculator.calculate(smetaModel, params, indexOverrides)
                    val exported = ReportExporter.export(
                        app, data, formats, priceMap, params, smeta,
                    )
                    // Yandex Disk sync uses only the directory of the first exported file and is
                    // skipped when there are no files.
                    val ruFile = exported.files.firstOrNull()
                    val ruDir = ruFile?.parentFile
                    val yandex = if (YandexDiskSettings.isActive(app) && ruDir != null) {
                        YandexDiskSync.sync(app, ruDir)
                    } else null
                    // те же файлы — в облако, если у объекта есть uuid
                    val objectUuid = repository.getObjectUuid(objectId)
                    val cloudResult = if (objectUuid != null) {
                        cloud.uploadObjectFiles(objectUuid, exported.files)
                    } else null
                    // A failed upload does not fail the report; its message is added as an extra
                    // warning.
                    val cloudWarn = cloudResult?.exceptionOrNull()
                            ?.let { "Документы не ушли в облако: ${it.message}" }
                    // The uploaded count falls back to 0 when the object has no uuid or the upload
                    // failed.
                    ReportGenerationResult.Success(
                        exported.files,
                        exported.warnings + listOfNotNull(cloudWarn),
                        yandex,
                        cloudResult?.getOrNull() ?: 0,
                    )
                }
            } catch (e: CancellationException) {
                // отмену не превращаем в ошибку отчёта
                _isGenerating.value = false
                throw e
            } catch (t: Throwable) {
                // When the exception has no message, the class name is used as the failure text.
                ReportGenerationResult.Failure(t.message ?: t.javaClass.simpleName)
            }
            // Reset before the callback so onResult may start another generation; on cancellation
            // neither line runs because the exception is rethrown.
            _isGenerating.value = false
            onResult(result)
        }
    }
}
