/*
 * Tests report export and the ГЭСН estimate pipeline under Robolectric against a real Room
 * database. One fixture inspection has two rooms, a photo that is not on disk, user text full of
 * XML-special characters, and one priced and two unpriced remedies. That fixture goes through
 * SmetaAutoFill.fromDefects, then SmetaCalculator.calculate, then ReportExporter.export. Each
 * produced file is opened as a ZIP archive so its XML parts can be parsed and searched. The
 * remaining tests call the auto-fill, the calculator's rounding and index overrides, and the
 * template filler's row removal directly. The database is closed before and after every test, so
 * each test opens its own instance.
 */
package ru.allevik.apartmentinspector.report

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.awt.image.BufferedImage
import java.io.File
import java.util.zip.ZipFile
import javax.imageio.ImageIO
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import ru.allevik.apartmentinspector.closeAppDatabase
import ru.allevik.apartmentinspector.data.AppDatabase
import ru.allevik.apartmentinspector.data.InspectionRepository
import ru.allevik.apartmentinspector.data.ObjectReportData
import ru.allevik.apartmentinspector.data.RemedyCatalog
import ru.allevik.apartmentinspector.report.smeta.SmetaAssets
import ru.allevik.apartmentinspector.report.smeta.SmetaAutoFill
import ru.allevik.apartmentinspector.report.smeta.SmetaCalculator
import ru.allevik.apartmentinspector.report.smeta.SmetaTemplateFiller

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReportExporterTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var repo: InspectionRepository

    @Before fun open() {
        // Closes any instance left by an earlier test before getInstance opens one for this test.
        closeAppDatabase()
        repo = InspectionRepository(AppDatabase.getInstance(app))
    }

    @After fun close() = closeAppDatabase()

    /**
     * Writes a 40×30 RGB JPEG into filesDir, so the exporter finds a real image file to embed.
     */
    private fun jpeg(name: String) = File(app.filesDir, name).also {
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", it)
    }

    /**
     * Кухня 14 м × 2,5 м с дверью 1,6 м² (стены 33,4 м², пол 12 м²) и комната 16 м × 2,5 м
     * (стены 40 м²); одно фото дефекта отсутствует на диске.
     */
    private fun inspection(): ObjectReportData = runBlocking(Dispatchers.IO) {
        // The address string says "д. 5", but the conclusion check expects "дом 5А". So the house
        // part comes from zaklHouseNumber, not from parsing the address.
        val objectId = repo.createObject("Кв. 12", "г. Москва, Домодедовская ул., д. 5, кв. 12", "Иванов И.И.",
            "4510 123456", 0L, zaklHouseNumber = "5А")
        val kitchen = repo.addRoom(objectId, "Кухня")
        // Kitchen walls: 14 × 2,5 = 35 м², minus the 1,6 м² door = 33,4 м². The floor area of 12
        // м² is the laminate volume.
        repo.updateRoom(repo.getRoom(kitchen)!!.copy(perimeter = 14.0, area = 12.0, height = 2.5))
        repo.addOpening(kitchen, "door", 1.6)
        val walls = repo.addZone(kitchen, "Стены")
        // Carries <, &, quotes and U+0001, which XML 1.0 does not allow. The exporter must escape
        // the first three and keep the document parseable despite the last.
        val d1 = repo.addDefectEntry(walls, null, "Отслоение обоев <5 мм & \"пузыри\"\u0001", "СП 71.13330.2017 табл. 7.5")
        repo.addPhoto(d1, jpeg("defect.jpg").path)
        // This path is never written, so it produces the missing-photo warning and no image entry
        // in the docx.
        repo.addPhoto(d1, File(app.filesDir, "missing.jpg").path)
        // Passing null for the volume lets auto-fill derive the amount from the room geometry
        // instead.
        repo.addZoneRemedy(walls, RemedyCatalog.WALLPAPER, "кв.м.", null, null)
        repo.addZoneRemedy(walls, "Регулировка фурнитуры", "шт", 2.0, null)
        val floor = repo.addZone(kitchen, "Пол")
        repo.addDefectEntry(floor, null, "Зазоры между ламелями", null)
        repo.addZoneRemedy(floor, RemedyCatalog.LAMINATE_RELAY, "кв.м.", null, null)
        repo.addRoomPhoto(kitchen, jpeg("general.jpg").path)
        val room = repo.addRoom(objectId, "Комната")
        repo.updateRoom(repo.getRoom(room)!!.copy(perimeter = 16.0, area = 16.0, height = 2.5))
        repo.addZoneRemedy(repo.addZone(room, "Стены"), RemedyCatalog.WALLPAPER, "кв.м.", null, null)
        // Only wallpaper on "Стены" gets a price, 300 per м². The fittings adjustment and the
        // laminate relay stay unpriced and become warnings.
        repo.setPrice(RemedyCatalog.WALLPAPER, "кв.м.", 300.0, "Стены")
        repo.loadReportData(objectId)!!
    }

    /**
     * Reads a whole archive entry as UTF-8 text, so plain substring and regex checks work on the
     * XML.
     */
    private fun ZipFile.text(name: String) = String(getInputStream(getEntry(name)).readBytes(), Charsets.UTF_8)

    @Test fun allFormatsLandInOneNewReportFolder() {
        val data = inspection()
        val prices = runBlocking(Dispatchers.IO) { repo.getPriceMap() }
        val params = SmetaAutoFill.fromDefects(data).params
        val smeta = SmetaCalculator.calculate(SmetaAssets.model(app), params)
        // Every format is requested in one call, sharing the same price map, auto-filled volumes
        // and calculated estimate.
        val result = ReportExporter.export(app, data, ReportFormat.entries.toSet(), prices, params, smeta)

        // Files come back in ReportFormat.entries order under each format's fileName. The
        // index-based checks below rely on this order: 0 is the docx report, 1 the price sheet, 2
        // the ГЭСН estimate, 3 the conclusion.
        assertEquals(ReportFormat.entries.map { it.fileName }, result.files.map { it.name })
        val dir = result.files.first().parentFile!!
        assertTrue(result.files.all { it.parentFile == dir && it.length() > 0 })
        // The report folder sits directly inside the object's directory returned by objectDir.
        assertEquals(ReportExporter.objectDir(app, data.obj), dir.parentFile)
        // The folder holds exactly the exported files, so each export starts in an empty, newly
        // created folder.
        assertEquals(result.files.toSet(), dir.listFiles()!!.toSet())
        // Every XML part of every file is well-formed, user text included.
        for (f in result.files) ZipFile(f).use { zip ->
            zip.entries().asSequence().filter { it.name.endsWith(".xml") || it.name.endsWith(".rels") }.forEach {
                // Parsing throws on any malformed XML, which fails the test. No assertion is
                // needed.
                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(zip.getInputStream(it))
            }
        }
        // Missing photo and the unpriced lines are warnings only.
        assertEquals(3, result.warnings.size)
        // The missing-photo warning comes first. The other two are the unpriced remedies, and one
        // of them must name the laminate relay.
        assertTrue(result.warnings[0], result.warnings[0].contains("missing.jpg"))
        assertTrue(result.warnings.any { "Перекладка ламината" in it })

        ZipFile(result.files[0]).use { docx ->
            val doc = docx.text("word/document.xml")
            assertTrue(doc.contains("Дефект 1") && doc.contains("Дефект 2"))
            // The XML shows the escaped forms of <, & and quotes, and the text stays readable up
            // to the control character.
            assertTrue(doc.contains("Отслоение обоев &lt;5 мм &amp; &quot;пузыри&quot;") && doc.contains("СП 71.13330.2017"))
            // The defect photo and the kitchen's general photo; the missing one is skipped.
            assertEquals(listOf("word/media/image1.jpg", "word/media/image2.jpg"),
                docx.entries().asSequence().map { it.name }.filter { it.startsWith("word/media/") }.sorted().toList())
            // The second embedded image reference and the caption "Фото 2" belong to the kitchen's
            // general photo, numbered after the defect photo.
            assertTrue(doc.contains("r:embed=\"rId2\"") && doc.contains("Фото 2. Кухня"))
        }
        ZipFile(result.files[1]).use { xlsx ->
            val sheet = xlsx.text("xl/worksheets/sheet1.xml")
            // (33,4 + 40) м² × 300 руб.; the unpriced lines add 0.
            assertTrue(sheet.contains("<v>73.4</v>") && sheet.contains("<v>300</v>"))
            // 73,4 м² × 300 = 22020. The test expects this value in exactly two cells of the
            // sheet.
            assertEquals(2, Regex("<v>22020</v>").findAll(sheet).count())
        }
        ZipFile(result.files[2]).use { gesn ->
            val sheet = gesn.text("xl/worksheets/sheet1.xml")
            val header = SmetaAssets.model(app).header
            // The cell address comes from the template model's header map, and the value is
            // formatted by SmetaTemplateFiller.formatNumber. So the exporter and the filler must
            // write the VAT total the same way.
            assertTrue(sheet.contains("<c r=\"${header["TOTAL_WITH_VAT"]}\" s=\"1\"><v>${SmetaTemplateFiller.formatNumber(smeta.totalWithVat)}</v>"))
            assertTrue(smeta.totalWithVat > 0 && sheet.contains("Кв. 12") && sheet.contains("Домодедовская ул."))
        }
        ZipFile(result.files[3]).use { concl ->
            val doc = concl.text("word/document.xml")
            assertTrue(doc.contains("Иванов И.И.") && doc.contains("4510 123456"))
            // "Дом" opening the street's name is no house part.
            assertTrue(doc, doc.contains("г. Москва, Домодедовская ул., дом 5А, квартира 12"))
            assertTrue(doc.contains("1. Кухня: Отслоение обоев") && doc.contains("2. Кухня: Зазоры между ламелями"))
        }

        // The next call gets its own folder beside the first.
        val again = ReportExporter.export(app, data, setOf(ReportFormat.XLSX), prices, params, smeta)
        // A second export never reuses the first folder; it creates a sibling folder under the
        // same object directory.
        assertNotEquals(dir, again.files.single().parentFile)
        assertEquals(dir.parentFile, again.files.single().parentFile!!.parentFile)
    }

    @Test fun autoFillTakesVolumesFromRemedies() {
        val fill = SmetaAutoFill.fromDefects(inspection())
        // Wall areas of both rooms add up; a relaid floor needs no new laminate.
        assertEquals(mapOf("walls_wallpaper" to 73.4, "floor_laminate" to 12.0), fill.params)
        // A remedy with no ГЭСН parameter is reported by name in skipped and contributes no
        // volume.
        assertEquals(listOf("Регулировка фурнитуры"), fill.skipped)
    }

    @Test fun autoFillKeepsTypedLevellingAndPuttyVolumes() {
        val data = runBlocking(Dispatchers.IO) {
            val objectId = repo.createObject("Кв. 7", "ул. Мира, 1", null, null, 0L)
            val room = repo.addRoom(objectId, "Комната")
            repo.updateRoom(repo.getRoom(room)!!.copy(perimeter = 16.0, area = 16.0, height = 2.5))
            repo.addZoneRemedy(repo.addZone(room, "Стены"), "Выравнивание стен с выполнением грунтовки", "кв.м.", 10.0, null)
            repo.addZoneRemedy(repo.addZone(room, "Потолок"), "Шпаклёвка потолка", "кв.м.", 5.0, null)
            repo.loadReportData(objectId)!!
        }
        // "выполнением" is no floor, and ceiling putty keeps its typed volume instead of the floor area.
        assertEquals(mapOf("walls_leveling" to 10.0, "walls_plaster" to 5.0), SmetaAutoFill.fromDefects(data).params)
    }

    @Test fun calculatorRoundsLikeExcelAndAppliesIndexOverrides() {
        val model = SmetaAssets.model(app)
        val laminate = model.positions.first { it.paramKey == "floor_laminate_material" }
        val paint = model.positions.first { it.paramKey == "walls_paint" }
        val paintMaterial = paint.resources.first { it.basePrice != null }
        // The double 2.675 is stored slightly below 2.675, so naive binary rounding would give
        // 2,67. The calculator must return 2,68.
        assertEquals(2.68, SmetaCalculator.round(2.675, 2), 0.0)
        // The paint material's override equals its own template index, while the laminate's
        // override of 10 replaces the template value.
        val r = SmetaCalculator.calculate(model, mapOf("walls_paint" to 3.333, "floor_laminate_material" to 10.0),
            mapOf(laminate.code to 10.0, paintMaterial.code to paintMaterial.index!!))
        // Paint: labour 0,35 × 3,333 = 1,16655 → 1,17 ч × 550 = 643,5; paint 0,9999 → 1 кг × 40 × 9 = 360;
        // НР 100 % and СП 60 % of 643,5. Laminate: 10 м² × 180 × 10 (override) = 18000.
        assertEquals(listOf(2033.1, 18000.0), r.usedPositions.map { it.total })
        // Only the laminate row is listed. An override equal to the template index does not count
        // as a changed index.
        assertEquals(mapOf(laminate.row to 10.0), r.indices)
        // Laminate unit price: 180 × index 10 = 1800.
        assertEquals(1800.0, r.prices[laminate.row]!!, 0.0)
        // 2033,1 for paint (643,5 + 360 + 643,5 + 386,1) plus 18000 for laminate.
        assertEquals(20033.1, r.totals.total, 1e-9)
        // 20033,1 × 1,2 = 24039,72, i.e. the total plus 20 % VAT.
        assertEquals(24039.72, r.totalWithVat, 1e-9)
    }

    @Test fun fillerRemovesUnusedPositionsAndSections() {
        val model = SmetaAssets.model(app)
        val params = mapOf("walls_tile" to 5.0, "floor_dedusting" to 12.0)
        val out = File(app.filesDir, "gesn.xlsx")
        // The filler writes the template with only the two given volumes into a new xlsx file. The
        // two text arguments are left empty.
        SmetaTemplateFiller.fill(SmetaAssets.templateBytes(app), model, params, SmetaCalculator.calculate(model, params), "", "", out)
        val sheet = ZipFile(out).use { it.text("xl/worksheets/sheet1.xml") }
        assertTrue(sheet.contains("Облицовка стен плиткой") && sheet.contains("Очистка и обеспыливание пола"))
        assertFalse(sheet.contains("Оклейка стен обоями") || sheet.contains("Окна") || sheet.contains("Раздел 3"))
        // Kept positions are numbered 1, 2 and rows close up without gaps.
        assertEquals(listOf("1", "2"), Regex("<c r=\"A\\d+\"[^>]*><v>(\\d+)</v>").findAll(sheet).map { it.groupValues[1] }.toList())
        val rows = Regex("<row r=\"(\\d+)\"").findAll(sheet).map { it.groupValues[1].toInt() }.toList()
        // Row numbers must be strictly increasing with no duplicates after rows are removed.
        assertEquals(rows.sorted().distinct(), rows)
        // Removed rows shift the tail up, so the last row ends above the template's MACH_I row,
        // and the sheet dimension is rewritten to match.
        assertTrue(rows.last() < model.grand.getValue("MACH_I") && sheet.contains("<dimension ref=\"A1:N${rows.last()}\"/>"))
        // A kept formula over a removed row: a range ends on the kept row above it, a single reference breaks.
        assertEquals("<row r=\"1\"/><row r=\"2\"><c r=\"N2\"><f>SUM(N1:N1)+N1*#REF!</f></c></row>",
            SmetaTemplateFiller.removeRows("<row r=\"1\"/><row r=\"2\"/><row r=\"3\"><c r=\"N3\"><f>SUM(N1:N2)+N1*N2</f></c></row>", listOf(2..2)))
    }
}
