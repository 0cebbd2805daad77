/*
 * Robolectric Compose tests of two settings screens. The price catalogue test checks that typed
 * prices, comma decimals included, are stored as a single entry per method-and-unit pair. The
 * smeta index editor test checks that an override changes the row's current price and marks the
 * row, that reset restores both, and that zero or text is refused. Each test alternates input
 * through enter() with repository polling through until(), which runs the main looper between
 * checks. The database is closed after each test.
 */
package ru.allevik.apartmentinspector.ui.settings

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.allevik.apartmentinspector.InspectorApp
import ru.allevik.apartmentinspector.closeAppDatabase
import ru.allevik.apartmentinspector.data.RemedyCatalog
import ru.allevik.apartmentinspector.report.smeta.SmetaAssets
import ru.allevik.apartmentinspector.ui.estimate.money

@RunWith(AndroidJUnit4::class)
class PriceIndexScreensTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    @After fun closeDb() = closeAppDatabase()
    /**
     * These are eager vals. JUnit builds a new test instance per method, so each test reads the
     * application afresh.
     */
    private val app = ApplicationProvider.getApplicationContext<InspectorApp>()
    private val repo = app.repository

    /**
     * The first editable field and the first node with the button text are used, so the row under
     * test must be the first one on screen.
     */
    private fun enter(text: String, button: String) {
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement(text)
        rule.onAllNodesWithText(button)[0].performClick()
        rule.waitForIdle()
    }

    /** Ждёт условие, прокручивая главный поток (туда возвращаются корутины view-model). */
    private fun until(cond: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); cond() }

    /**
     * The substring match lets a label be found inside longer row texts.
     */
    private fun waitFor(text: String) =
        until { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** Новая цена показана, хранится одна запись, и это цена из getPriceMap. */
    @Test
    fun changedPriceIsShownAndStored() {
        // Первая строка экрана — первая по методу пара каталога.
        val pair = RemedyCatalog.all.map { it.method to it.unit }.minBy { it.first }
        rule.setContent { PriceCatalogScreen(repo, rememberNavController()) }
        waitFor(pair.first)
        // The first round checks comma-decimal parsing, "1234,5" → 1234.5. The second overwrites
        // it with "99" → 99.0.
        for ((typed, price) in listOf("1234,5" to 1234.5, "99" to 99.0)) {
            enter(typed, "Сохранить")
            until { runBlocking { repo.getPriceMap()[pair] } == price }
            // Кнопка уходит, когда строка получила сохранённую цену.
            until { rule.onAllNodesWithText("Сохранить").fetchSemanticsNodes().isEmpty() }
            // After saving, the field must still show exactly what was typed.
            rule.onAllNodes(hasSetTextAction())[0].assert(hasText(typed))
        }
        val stored = runBlocking { repo.observePriceCatalog().first() }
        // After two saves only one stored row matches the pair, so saving updates rather than
        // appends.
        assertEquals(1, stored.count { it.method to it.unit == pair })
    }

    /** Индекс меняет текущую цену и отмечает строку; сброс возвращает; «0» и текст отвергнуты. */
    @Test
    fun indexSetResetAndRefused() {
        // A separate view-model on the same model provides the first row's code, name and
        // unmodified price, so the expected texts do not depend on the screen under test.
        val model = SmetaAssets.model(app)
        val probe = IndexEditorViewModel(repo, model)
        until { probe.rows.value.isNotEmpty() }
        val row = probe.rows.value.first()
        rule.setContent { IndexEditorScreen(repo, rememberNavController()) }
        waitFor("Уровень цен: ${model.priceLevel}")
        waitFor("${row.code} — ${row.name}")

        enter("3,7", "Задать")
        // "3,7" must become an override of 3.7 keyed by the row code, and nothing else.
        until { runBlocking { repo.getSmetaIndexOverrides() } == mapOf(row.code to 3.7) }
        rule.onNodeWithText("${row.code} — ${row.name} (изменён)").assertExists()
        // The expected price is the row recomputed with index 3.7, formatted by the same money
        // function the test imports.
        waitFor(money(row.copy(index = 3.7).currentPrice))

        rule.onNodeWithText("Сбросить").performClick()
        // Reset empties the overrides, and the unmarked label and original price return.
        until { runBlocking { repo.getSmetaIndexOverrides() }.isEmpty() }
        rule.onNodeWithText("${row.code} — ${row.name}").assertExists()
        waitFor(money(row.currentPrice))

        // "0" is refused as non-positive and "abc" as non-numeric. Both show the message and store
        // nothing.
        for (bad in listOf("0", "abc")) {
            enter(bad, "Задать")
            rule.onNodeWithText("Нужно положительное число").assertExists()
            assertTrue(runBlocking { repo.getSmetaIndexOverrides() }.isEmpty())
        }
    }
}
