/*
 * Checks that EstimateScreen shows what SmetaCalculator computes for an object's auto-filled
 * volumes. The test stores an object whose remedies include two with ГЭСН volumes and one, drying,
 * that has none. It computes the expected estimate from the same model and volumes, then renders
 * the screen with a real SmetaViewModel. Once the view model reports loaded, it scrolls the screen
 * to each expected text; any text that is missing fails the scroll.
 */
package ru.allevik.apartmentinspector.ui.estimate

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.allevik.apartmentinspector.InspectorApp
import ru.allevik.apartmentinspector.closeAppDatabase
import ru.allevik.apartmentinspector.R
import ru.allevik.apartmentinspector.data.RemedyCatalog
import ru.allevik.apartmentinspector.report.smeta.SmetaAssets
import ru.allevik.apartmentinspector.report.smeta.SmetaAutoFill
import ru.allevik.apartmentinspector.report.smeta.SmetaCalculator

@RunWith(AndroidJUnit4::class)
class EstimateScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Closes the shared database after the test, so the next test opens a new instance.
     */
    @After fun closeDb() = closeAppDatabase()

    /** Итог с НДС от калькулятора, разделы использованных работ, несопоставленное, оговорка. */
    @Test
    fun estimateShowsTotalSectionsSkippedAndDisclaimer() {
        val app = ApplicationProvider.getApplicationContext<InspectorApp>()
        val repo = app.repository
        val model = SmetaAssets.model(app)
        val (id, fill) = runBlocking {
            val id = repo.createObject("Квартира", "ул. Мира, 1", "Иванов", "00 00 № 000000", 0L)
            val zone = repo.addZone(repo.addRoom(id, "Кухня"), "Стены")
            repo.addZoneRemedy(zone, RemedyCatalog.PLASTER, "кв.м.", 5.0, "")
            repo.addZoneRemedy(zone, RemedyCatalog.FLOOR_LEVELING, "кв.м.", 10.0, "")
            repo.addZoneRemedy(zone, RemedyCatalog.DRYING, "сут.", 2.0, "")
            // The same auto-fill feeds both the expected total and the section list, so the screen
            // is compared with the calculator rather than with fixed numbers.
            id to SmetaAutoFill.fromDefects(repo.loadReportData(id)!!)
        }
        // No index overrides are passed, which matches a database where none have been stored.
        val expected = SmetaCalculator.calculate(model, fill.params, emptyMap())
        val vm = SmetaViewModel(repo, id, model)
        rule.setContent { EstimateScreen(vm) {} }

        // Only sections of parameters with a positive volume are expected on screen.
        val sections = model.parameters.filter { (fill.params[it.key] ?: 0.0) > 0.0 }.map { it.section }
        assertTrue(sections.isNotEmpty())
        // waitForIdle inside the condition lets Compose and the main looper process the load
        // before loaded is checked.
        rule.waitUntil(10_000) { rule.waitForIdle(); vm.state.value.loaded }
        (listOf("Итого с НДС: ${money(expected.totalWithVat)}") + sections +
            listOf("• ${RemedyCatalog.DRYING}", app.getString(R.string.smeta_disclaimer))).forEach {
            // performScrollToNode fails when no node matches, so each scroll also checks that the
            // text exists.
            rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(it))
        }
    }
}
