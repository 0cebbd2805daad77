/*
 * Robolectric Compose test that creates an inspection object in the real repository and exports an
 * XLSX report for it. It then shows a two-route navigation graph, from the report folder list into
 * one folder, and taps through to the exported file. Data passes from repository setup through
 * SmetaAutoFill and SmetaCalculator into ReportExporter. The first exported file supplies both the
 * folder name and the file name that are clicked on screen. The test checks that the tap launches
 * a view intent carrying a FileProvider URI. closeAppDatabase runs after the test.
 */
package ru.allevik.apartmentinspector.ui.reports

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.allevik.apartmentinspector.InspectorApp
import ru.allevik.apartmentinspector.closeAppDatabase
import ru.allevik.apartmentinspector.data.RemedyCatalog
import ru.allevik.apartmentinspector.report.ReportExporter
import ru.allevik.apartmentinspector.report.ReportFormat
import ru.allevik.apartmentinspector.report.smeta.SmetaAssets
import ru.allevik.apartmentinspector.report.smeta.SmetaAutoFill
import ru.allevik.apartmentinspector.report.smeta.SmetaCalculator

@RunWith(AndroidJUnit4::class)
class ReportsScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    @After fun closeDb() = closeAppDatabase()

    /** После выгрузки папка отчёта в списке, её файлы открываются через FileProvider. */
    @Test
    fun exportedFolderListedAndFileOpened() {
        val app = ApplicationProvider.getApplicationContext<InspectorApp>()
        val repo = app.repository
        // runBlocking runs the suspend repository calls before anything is composed. The block
        // returns the object id, used as the route default, together with the exported file.
        val (id, file) = runBlocking {
            val id = repo.createObject("Квартира", "ул. Мира, 1", "Иванов", "00 00 № 000000", 0L)
            val zone = repo.addZone(repo.addRoom(id, "Кухня"), "Стены")
            // The kitchen wall zone gets one plaster remedy of 5.0 кв.м., so the loaded report
            // data has a remedy to carry into the estimate parameters.
            repo.addZoneRemedy(zone, RemedyCatalog.PLASTER, "кв.м.", 5.0, "")
            // The `!!` fails the test at once if the object just created cannot be loaded back.
            val data = repo.loadReportData(id)!!
            val params = SmetaAutoFill.fromDefects(data).params
            val smeta = SmetaCalculator.calculate(SmetaAssets.model(app), params)
            // Only XLSX is requested. The first file's parent directory is the report folder whose
            // name appears in the list.
            id to ReportExporter.export(app, data, setOf(ReportFormat.XLSX), repo.getPriceMap(), params, smeta)
                .files.first()
        }
        rule.setContent {
            val nav = rememberNavController()
            // The start route's objectId default is the created id, so ReportsScreen gets it
            // without any navigate call. The second route is where the folder click leads.
            NavHost(nav, startDestination = "object/{objectId}/reports") {
                composable(
                    "object/{objectId}/reports",
                    listOf(navArgument("objectId") { type = NavType.LongType; defaultValue = id }),
                ) { ReportsScreen(repo, nav) }
                composable(
                    "object/{objectId}/reports/{folderName}",
                    listOf(
                        navArgument("objectId") { type = NavType.LongType },
                        navArgument("folderName") { type = NavType.StringType },
                    ),
                ) { ReportFolderScreen(repo, nav) }
            }
        }
        // The folder name is clicked first, then the file name on the folder screen. Each wait
        // allows up to 10 s because both lists load asynchronously.
        for (name in listOf(file.parentFile!!.name, file.name)) {
            rule.waitUntil(10_000) { rule.onAllNodes(hasText(name)).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText(name).performClick()
        }
        // Robolectric records started activities instead of launching them, so nextStartedActivity
        // yields the intent fired by the file click.
        val started = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The expected URI uses the authority "<packageName>.fileprovider", so the screen must
        // build its URI with that same authority.
        assertEquals(FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", file), started.data)
    }
}
