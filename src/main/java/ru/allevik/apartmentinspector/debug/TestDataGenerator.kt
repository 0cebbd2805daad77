/*
 * Builds one random test inspection object and stores it through the repository. randomRooms picks
 * a room set: a corridor, a kitchen, a bathroom, one or two living rooms and sometimes a balcony.
 * Each room gets random dimensions, fixture counts and door and window areas. generateObject then
 * creates the object and writes each room with its openings, some zones, catalog defects, photos
 * and zone remedies. Remedy quantities come from typedQuantity and the room's geometry. Defect
 * numbers start at 1 and run across all rooms of the object.
 */
package ru.allevik.apartmentinspector.debug

import kotlin.random.Random
import ru.allevik.apartmentinspector.data.DefectCatalog
import ru.allevik.apartmentinspector.data.InspectionRepository
import ru.allevik.apartmentinspector.data.RoomEntity
import ru.allevik.apartmentinspector.data.RoomGeometry
import ru.allevik.apartmentinspector.data.RoomGeometryFormulas
import ru.allevik.apartmentinspector.data.RoomOpening
import ru.allevik.apartmentinspector.ui.room_detail.MAX_PHOTOS_PER_DEFECT

/**
 * Заполняет БД случайным набором тестовых квартир через [InspectionRepository].
 */
object TestDataGenerator {
    /**
     * The room entity here is not yet saved, so its objectId and orderIndex are 0 until
     * generateObject copies in the values the repository assigned.
     */
    data class GeneratedRoom(
        val type: RoomType,
        val room: RoomEntity,
        val doorAreas: List<Double>,
        val windowAreas: List<Double>
    ) {
        /**
         * A new RoomGeometry is built on each read of this property.
         */
        val geometry: RoomGeometry get() = RoomGeometry(room, doorAreas, windowAreas)
    }

    /**
     * All ranges are inclusive. Fixture ranges default to 0..0, so a type that does not set them
     * gets zero of those fixtures. The order of zones is the order in which zones are created.
     */
    data class RoomType(
        val name: String,
        val width: ClosedFloatingPointRange<Double>,
        val length: ClosedFloatingPointRange<Double>,
        val doors: IntRange,
        val windows: IntRange,
        val baths: IntRange = 0..0,
        val sinks: IntRange = 0..0,
        val toilets: IntRange = 0..0,
        val mixers: IntRange = 0..0,
        val lamps: IntRange,
        val sockets: IntRange,
        val zones: List<String>
    )

    private val streets = listOf(
        "г. Пермь, ул. Ленина",
        "г. Пермь, ул. Мира",
        "г. Пермь, шоссе Космонавтов",
        "г. Пермь, ул. Гагарина",
        "г. Пермь, ул. Пушкина",
        "г. Пермь, ул. Революции"
    )
    private val clientNames = listOf(
        "Иванов Иван Иванович",
        "Петрова Мария Сергеевна",
        "Сидоров Алексей Викторович",
        "Кузнецова Ольга Дмитриевна",
        "Смирнов Дмитрий Андреевич",
        "Ильин Никита Павлович"
    )

    private val kitchen = RoomType(
        "Кухня",
        2.6..3.6, 3.0..4.5,
        doors = 1..1, windows = 1..1,
        sinks = 1..1, mixers = 1..1, lamps = 1..2, sockets = 3..6,
        zones = listOf("Стены", "Пол", "Потолок", "Дверной проем", "Оконный проем")
    )
    private val bathroom = RoomType(
        "Санузел", 1.5..2.2, 1.7..2.8,
        doors = 1..1, windows = 0..0,
        sinks = 1..1, toilets = 1..1, mixers = 1..2, lamps = 1..1, sockets = 0..1,
        baths = 1..1,
        zones = listOf(
            "Стены", "Пол", "Потолок", "Дверной проем",
            DefectCatalog.ZONE_PLUMBING
        )
    )
    private val corridor = RoomType(
        "Коридор", 1.2..1.8, 3.0..6.0,
        doors = 2..4, windows = 0..0, lamps = 1..2, sockets = 1..2,
        zones = listOf("Стены", "Пол", "Потолок", "Дверной проем")
    )
    private val livingRooms = listOf("Гостиная", "Спальня", "Детская").map {
        RoomType(
            it, 3.0..4.5, 3.5..6.0,
            doors = 1..1, windows = 1..2, lamps = 1..3, sockets = 3..6,
            zones = listOf("Стены", "Пол", "Потолок", "Дверной проем", "Оконный проем")
        )
    }
    private val balcony = RoomType(
        "Балкон", 0.9..1.3, 2.8..4.0,
        doors = 1..1, windows = 1..3, lamps = 0..1, sockets = 0..1,
        zones = listOf("Стены", "Пол", "Оконный проем")
    )

    suspend fun generateObject(repository: InspectionRepository, testPhotoPaths: List<String>): Long {
        val street = streets.random()
        // Gives a house number from 1 to 319, since the upper bound is exclusive, with the suffix
        // "а" in about one case out of four.
        val house = "${Random.nextInt(1, 320)}${if (Random.nextInt(4) == 0) "а" else ""}"
        val apartment = Random.nextInt(1, 400).toString()
        // daysAgo is a Long from 0 to 29, so the millisecond product below is computed in Long and
        // cannot overflow Int.
        val daysAgo = Random.nextLong(0, 30)
        val objectId = repository.createObject(
            title = "ТЕСТ кв. $apartment",
            address = "$street, д. $house, кв. $apartment",
            clientName = clientNames.random(),
            clientPassport = "${Random.nextInt(10, 99)} ${Random.nextInt(10, 99)} № ${Random.nextInt(100000, 999999)}",
            inspectionDate = System.currentTimeMillis() - daysAgo * 24 * 60 * 60 * 1000,
            zaklStreetAddress = street,
            zaklHouseNumber = house,
            zaklApartmentNumber = apartment
        )
        // A single counter for the whole object, so defect numbers keep rising across zones and
        // rooms.
        var defectNumber = 1

        randomRooms().forEach { generatedRoom ->
            val type = generatedRoom.type
            val roomId = repository.addRoom(objectId, type.name)
            // The new room is read back to get the id, objectId and orderIndex that the repository
            // assigned. !! throws if it cannot be read. Copying these fields onto the generated
            // entity lets updateRoom write the dimensions and counts onto that same row.
            val current = repository.getRoom(roomId)!!
            val room = generatedRoom.room.copy(id = current.id, objectId = current.objectId, orderIndex = current.orderIndex)
            repository.updateRoom(room)
            generatedRoom.doorAreas.forEach { repository.addOpening(roomId, RoomOpening.KIND_DOOR, it) }
            generatedRoom.windowAreas.forEach { repository.addOpening(roomId, RoomOpening.KIND_WINDOW, it) }
            val geometry = RoomGeometry(room, generatedRoom.doorAreas, generatedRoom.windowAreas)
            // Keeps between 2 and all of the type's zones. For a balcony with 3 zones this is 2 or
            // 3.
            val zones = type.zones.shuffled().take(Random.nextInt(2, type.zones.size + 1))
            val roomDefects = mutableListOf<Long>()

            // Filtering the declared list, rather than using the shuffled one, creates the zones
            // in the type's order.
            type.zones.filter { it in zones }
                .forEach { zoneName ->
                    val catalogItems = DefectCatalog.forZone(zoneName)
                        .shuffled()
                        .take(Random.nextInt(1, 3))
                    // A zone with no catalog items is skipped before addZone, so empty zones are
                    // never stored.
                    if (catalogItems.isEmpty()) return@forEach
                    val zoneId = repository.addZone(roomId, zoneName)
                    catalogItems.forEach { item ->
                        val value = when {
                            !item.hasValue -> null
                            // Ceiling-height items use the room height, or 2.5 when it is null.
                            // Other valued items get a random number from 1.5 to 12.0.
                            item.description.contains("Высота потолка") -> formatDecimal(room.height ?: 2.5)
                            else -> formatDecimal(randomDecimal(1.5..12.0))
                        }
                        val defectId = repository.addDefectEntry(
                            zoneId = zoneId,
                            number = defectNumber++,
                            description = item.resolvedDescription(value),
                            normReference = item.normReference
                        )
                        roomDefects += defectId
                        // In about half the cases a defect gets 1 to 3 photos. The paths are drawn
                        // with repetition, so one path can be attached more than once.
                        if (testPhotoPaths.isNotEmpty() && Random.nextBoolean()) {
                            repeat(Random.nextInt(1, 4)) {
                                repository.addPhoto(defectId, testPhotoPaths.random())
                            }
                        }
                    }
                    // Remedies suggested by several chosen items are stored once per zone, because
                    // distinct removes the repeats.
                    catalogItems.flatMap { it.suggestedRemedies }.distinct().forEach { (method, unit) ->
                        val automatic = typedQuantity(method, unit, zoneName, geometry)
                        repository.addZoneRemedy(zoneId, method, unit, automatic, null)
                    }
                }

            // Adds 0 to 4 room photos. When the room already has defects, each photo is assigned
            // to a random one of them in about half the cases.
            if (testPhotoPaths.isNotEmpty()) {
                repeat(Random.nextInt(0, 5)) {
                    val photoId = repository.addRoomPhoto(roomId, testPhotoPaths.random())
                    if (roomDefects.isNotEmpty() && Random.nextBoolean()) {
                        // The saved photo object is found again by id among the room's photos.
                        // first throws if it is missing.
                        val photo = repository.loadRoomPhotos(roomId).first { it.photo.id == photoId }.photo
                        repository.assignRoomPhoto(photo, roomDefects.random(), MAX_PHOTOS_PER_DEFECT)
                    }
                }
            }
        }
        return objectId
    }

    internal fun randomRooms(): List<GeneratedRoom> {
        val required = buildList {
            add(corridor)
            add(kitchen)
            add(bathroom)
            // Shuffling before take gives one or two different living room types.
            addAll(livingRooms.shuffled().take(Random.nextInt(1, 3)))
            if (Random.nextBoolean()) add(balcony)
        }
        // One ceiling height is shared by every room except the balcony, which gets its own from
        // 2.4 to 2.6.
        val ceiling = randomDecimal(2.5..2.8)
        return required.map { type ->
            val width = randomDecimal(type.width)
            val length = randomDecimal(type.length)
            // Perimeter and area are those of a width × length rectangle. For example, 3.2 × 4.0
            // gives a perimeter of 14.4 and an area of 12.8.
            val room = RoomEntity(
                objectId = 0,
                name = type.name,
                orderIndex = 0,
                perimeter = round2(2 * (width + length)),
                area = round2(width * length),
                height = if (type == balcony) randomDecimal(2.4..2.6) else ceiling,
                bathCount = type.baths.random(),
                sinkCount = type.sinks.random(),
                toiletCount = type.toilets.random(),
                mixerCount = type.mixers.random(),
                lampCount = type.lamps.random(),
                socketCount = type.sockets.random()
            )
            // Typical opening area in 4 of 5 cases, otherwise a random one from the range
            val doors = List(type.doors.random()) { RoomGeometryFormulas.DOOR_BLOCK_AREA.takeIf { Random.nextInt(5) != 0 } ?: randomDecimal(1.3..2.2) }
            val windows = List(type.windows.random()) { 2.1.takeIf { Random.nextInt(5) != 0 } ?: randomDecimal(1.2..3.2) }
            GeneratedRoom(type, room, doors, windows)
        }
    }

    /**
     * Returns null when RoomGeometryFormulas has a source for the method in this zone. Methods
     * containing "металл" or "входн" get 1.0, and units starting with "шт" get 1 or 2. Otherwise
     * the result is a random value from 0.5 to half of the base: the wall area for "Стены", else
     * the floor area. A null base becomes 5.0, and any base below 1.0 is raised to 1.0. An area of
     * 12.8 gives 0.5..6.4, and a null wall area gives 0.5..2.5.
     */
    private fun typedQuantity(
        method: String,
        unit: String,
        zoneName: String,
        geometry: RoomGeometry
    ): Double? = when {
        RoomGeometryFormulas.sourceFor(method, zoneName) != null -> null
        method.lowercase().let { it.contains("металл") || it.contains("входн") } -> 1.0
        unit.startsWith("шт") -> Random.nextInt(1, 3).toDouble()
        else -> {
            val source = if (zoneName == "Стены") RoomGeometryFormulas.wallArea(geometry) else geometry.room.area
            randomDecimal(0.5..(source ?: 5.0).coerceAtLeast(1.0) * 0.5)
        }
    }

    /**
     * nextDouble excludes its upper bound, so the extra 1e-9 lets the end be reached after
     * rounding. It also keeps the call valid when start equals end.
     */
    private fun randomDecimal(range: ClosedFloatingPointRange<Double>): Double =
        round2(Random.nextDouble(range.start, range.endInclusive + 1e-9))

    /**
     * Rounds to two decimals with Math.round, so 12.8333 becomes 1283.33, then 1283, then 12.83.
     */
    private fun round2(value: Double): Double = Math.round(100 * value) / 100.0

    /**
     * Whole values print without decimals and others use a comma: 3.0 gives "3" and 2.75 gives
     * "2,75".
     */
    private fun formatDecimal(value: Double): String =
        if (value == Math.rint(value)) value.toLong().toString() else value.toString().replace('.', ',')
}
