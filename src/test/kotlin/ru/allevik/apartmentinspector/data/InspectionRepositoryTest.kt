/*
 * Tests InspectionRepository directly over AppDatabase without the cloud. It covers the seeding of
 * a fresh database, the sync outbox row written when an object is created, reading an object tree
 * back as report data, deletes that drop defects, zones and objects together with their photo
 * references, price replacement, catalogue remedy suggestions, and a pool photo linked to several
 * defects. Each test closes the static AppDatabase instance before and after, so getInstance opens
 * the database in the current test's data folder.
 */
package ru.allevik.apartmentinspector.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import ru.allevik.apartmentinspector.closeAppDatabase

@RunWith(AndroidJUnit4::class)
class InspectionRepositoryTest {
    private lateinit var db: AppDatabase
    private lateinit var repo: InspectionRepository

    @Before fun open() {
        closeAppDatabase()
        db = AppDatabase.getInstance(ApplicationProvider.getApplicationContext<Context>())
        repo = InspectionRepository(db)
    }

    @After fun close() = closeAppDatabase()

    /** Room refuses queries on the main thread, which is the test thread under Robolectric. */
    private fun io(block: suspend CoroutineScope.() -> Unit) = runBlocking(Dispatchers.IO, block)

    /**
     * Returns the new object's local id; createdBy is given by name.
     */
    private suspend fun newObject() = repo.createObject("Квартира", "ул. Ленина, 1", null, null, 0L, createdBy = "inspector")

    @Test fun freshDatabaseIsSeededAndQueuesChanges() = io {
        // A fresh database holds one price row for each DefaultPriceReference entry; getPriceMap
        // is keyed by remedy and unit, e.g. plaster per "кв.м." at 155.0.
        assertEquals(DefaultPriceReference.entries.size, db.priceCatalogDao().getAll().size)
        assertEquals(155.0, repo.getPriceMap()[RemedyCatalog.PLASTER to "кв.м."])
        val objectId = newObject()
        // Reads sync_outbox raw: creating one object queues exactly one row, type "object" with
        // localId equal to the new id.
        val outbox = db.query("SELECT type, localId FROM sync_outbox", null).use { c ->
            buildList { while (c.moveToNext()) add(c.getString(0) to c.getLong(1)) }
        }
        assertEquals(listOf("object" to objectId), outbox)
        assertNotNull(repo.getObjectUuid(objectId))
    }

    @Test fun objectReadsBackAsReportData() = io {
        val objectId = newObject()
        val roomId = repo.addRoom(objectId, "Кухня")
        val zoneId = repo.addZone(roomId, "Стены")
        val defectId = repo.addDefectEntry(zoneId, null, "Трещины", "СП 71")
        repo.addZoneRemedy(zoneId, RemedyCatalog.PLASTER, "кв.м.", 2.5, null)
        repo.addPhoto(defectId, "a.jpg")
        repo.addPhoto(defectId, "b.jpg")
        repo.addRoomPhoto(roomId, "pool.jpg")

        // Two photos added to one defect get orderIndex 0 and 1 in the order they were added.
        assertEquals(listOf(0, 1), db.photoDao().getByDefect(defectId).map { it.orderIndex })
        val room = repo.loadReportData(objectId)!!.rooms.single()
        assertEquals("Кухня", room.room.name)
        val zone = room.zones.single()
        assertEquals("Стены", zone.name)
        // Defect photos read back as file paths in that same order.
        assertEquals(DefectEntryData(null, "Трещины", "СП 71", listOf("a.jpg", "b.jpg")), zone.defects.single())
        assertEquals(RemedyLineData(RemedyCatalog.PLASTER, "кв.м.", 2.5, null), zone.remedies.single())
        // A photo added to the room, not a defect, appears only in generalPhotos.
        assertEquals(listOf("pool.jpg"), room.generalPhotos)
    }

    @Test fun defectZoneAndObjectWithPhotosAreDeleted() = io {
        val objectId = newObject()
        val roomId = repo.addRoom(objectId, "Кухня")
        val zoneId = repo.addZone(roomId, "Стены")
        val first = repo.addDefectEntry(zoneId, null, "Трещины", null)
        val second = repo.addDefectEntry(zoneId, null, "Пятна", null)
        repo.addPhoto(first, "a.jpg")
        repo.addPhoto(second, "b.jpg")
        val zone = repo.loadZonesWithDefects(roomId).single()

        // Deleting one defect leaves the other; deleting the zone then removes the rest, and
        // "b.jpg" is no longer referenced.
        repo.deleteDefectEntry(zone.defects.first { it.defect.id == first }.defect)
        assertEquals(listOf(second), repo.loadZonesWithDefects(roomId).single().defects.map { it.defect.id })
        repo.deleteZone(zone.zone)
        assertEquals(emptyList<ZoneWithDefects>(), repo.loadZonesWithDefects(roomId))
        assertFalse(repo.isFileReferenced("b.jpg"))

        val floor = repo.addDefectEntry(repo.addZone(roomId, "Пол"), null, "Скол", null)
        repo.addPhoto(floor, "c.jpg")
        // Deleting the object also removes its room, and the photo of a defect in a newly added
        // zone is no longer referenced.
        repo.deleteObject(db.objectDao().getById(objectId)!!)
        assertNull(repo.getRoom(roomId))
        assertFalse(repo.isFileReferenced("c.jpg"))
    }

    @Test fun priceChangeReplacesOldPrice() = io {
        // The row count taken before both setPrice calls is unchanged after them, so the existing
        // plaster row is replaced in place and the second price, 210.0, wins.
        val count = db.priceCatalogDao().getAll().size
        repo.setPrice(RemedyCatalog.PLASTER, "кв.м.", 200.0, "Стены")
        repo.setPrice(RemedyCatalog.PLASTER, "кв.м.", 210.0, "Стены")
        assertEquals(count, db.priceCatalogDao().getAll().size)
        assertEquals(210.0, repo.getPriceMap()[RemedyCatalog.PLASTER to "кв.м."])
    }

    @Test fun repeatedCatalogueTextSuggestsItsOwnGroupsRemedies() {
        // The same defect text gives the walls group's painting remedy or the floor group's
        // laminate remedy, depending on zone and group. A trailing full stop still matches, and
        // the list holds a single remedy.
        val colour = "Отличия по цвету покрытия"
        assertEquals(listOf("Повторная окраска стен с зачисткой отдельных мест"),
            DefectCatalog.suggestedRemedies(DefectCatalog.ZONE_WALLS, listOf("$colour.", "Следы коррозии"), "Дефекты на малярном слое"))
        assertEquals(listOf("Смена ламината"), DefectCatalog.suggestedRemedies(DefectCatalog.ZONE_FLOOR, listOf(colour), "Дефекты по ламинату"))
    }

    @Test fun poolPhotoLinkedToTwoDefectsIsListedOnce() = io {
        val roomId = repo.addRoom(newObject(), "Кухня")
        val zoneId = repo.addZone(roomId, "Стены")
        val first = repo.addDefectEntry(zoneId, null, "Трещины", null)
        val second = repo.addDefectEntry(zoneId, null, "Пятна", null)
        repo.addRoomPhoto(roomId, "pool.jpg")

        val photo = repo.loadRoomPhotos(roomId).single().photo
        // Linking one pool photo to two defects still lists it once, with one link per defect in
        // the order given, and the link's photoId matches the photo.
        assertEquals(emptyList<Long>(), repo.assignRoomPhoto(listOf(first, second), photo, 6))
        val listed = repo.loadRoomPhotos(roomId).single()
        assertEquals(listOf(first, second), listed.links.map { it.defectId })
        assertEquals(listOf("Стены"), listed.links.map { it.zoneName }.distinct())
        assertEquals(listed.links.first().photoId, listed.photo.photoId)

        // Assigning again with only the second defect drops the first link, leaving the first
        // defect with no photos.
        repo.assignRoomPhoto(listOf(second), listed.photo, 6)
        assertEquals(listOf(second), repo.loadRoomPhotos(roomId).single().links.map { it.defectId })
        assertEquals(0, repo.countPhotos(first))
    }
}
