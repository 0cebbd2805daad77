/*
 * Builds the object screen around an ObjectDetailViewModel created for the object id taken from
 * the navigation entry. Its flows are collected into states that drive the top bar, the lazy list
 * and the report button. Remembered flags decide which dialog or sheet is shown over the scaffold.
 * Report generation runs in the view-model; its outcome comes back through a callback into local
 * state and is shown in a dialog that can lead on to the reports screen.
 */
package ru.allevik.apartmentinspector.ui.object_detail

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.allevik.apartmentinspector.cloud.CloudManager
import ru.allevik.apartmentinspector.data.InspectionRepository
import ru.allevik.apartmentinspector.ui.AppViewModelFactory

/**
 * Экран объекта: шапка с реквизитами, итог сметы ГЭСН, помещения и сборка отчётов.
 * objectId берётся из аргументов своей записи стека навигации (маршрут `object/{objectId}`).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ObjectDetailScreen(repository: InspectionRepository, cloud: CloudManager, navController: NavHostController) {
    // Inside a NavHost destination the view-model store owner is that destination's own entry.
    val entry = LocalViewModelStoreOwner.current as? NavBackStackEntry ?: navController.currentBackStackEntry
    // Falls back to 0L when there is no entry or no arguments; getLong also returns 0 for a
    // missing key.
    val objectId = entry?.arguments?.getLong("objectId") ?: 0L
    // viewModel() creates the view-model once per store owner and returns that same instance
    // afterwards. The objectId and cloud captured by the factory are therefore those of the first
    // composition.
    val viewModel: ObjectDetailViewModel = viewModel(
        factory = AppViewModelFactory(repository) { ObjectDetailViewModel(it, cloud, objectId) }
    )
    val context = LocalContext.current
    val obj = viewModel.obj.collectAsState()
    val rooms = viewModel.rooms.collectAsState()
    val roomSummaries = viewModel.roomSummaries.collectAsState()
    val smetaTotal = viewModel.smetaTotal.collectAsState()
    val isGenerating = viewModel.isGenerating.collectAsState()
    // The session is read for allowedFormats when the report sheet is shown.
    val session by cloud.session.collectAsState()
    val showEditDialog = remember { ShowEditDialogDefault() }
    val showAddRoomDialog = remember { ShowAddRoomDialogDefault() }
    val showReportSheet = remember { ShowReportSheetDefault() }
    // Holds the last generation result, and a non-null value shows the result dialog. It uses
    // plain remember, so a result still on screen is lost on a configuration change.
    var result by remember { mutableStateOf<ReportGenerationResult?>(null) }

    // The view-model computes summaries and the total only on request, from its current rooms.
    LaunchedEffect(rooms.value) {
        // Runs on first composition and again whenever the rooms list changes, refreshing the
        // summaries first and then the total. A new change cancels a run that has not finished.
        viewModel.refreshRoomSummaries()
        viewModel.refreshSmetaTotal(context)
    }

    // Routes used from here are object/{id}/reports, object/{id}/estimate and room/{roomId}.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(obj.value?.title ?: "Объект") },
                navigationIcon = { TextButton(onClick = { navController.popBackStack() }) { Text("Назад") } },
                actions = {
                    IconButton(onClick = { navController.navigate("object/$objectId/reports") }) {
                        Icon(Icons.Default.Folder, contentDescription = "Отчёты объекта")
                    }
                },
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = ShowReportSheetClick(isGenerating, showReportSheet),
                icon = {
                    if (isGenerating.value) CircularProgressIndicator(Modifier.size(24.dp))
                    else Icon(Icons.Default.Description, contentDescription = null)
                },
                text = { Text(if (isGenerating.value) "Формируется отчёт…" else "Отчёт") },
            )
        },
    ) { padding ->
        LazyColumn(
            // The extra bottom space lets the last room row scroll clear of the report button.
            contentPadding = PaddingValues(top = padding.calculateTopPadding(), bottom = padding.calculateBottomPadding() + 80.dp),
            content = ObjectDetailLazyContent(
                obj, showEditDialog, { navController.navigate("object/$objectId/estimate") }, smetaTotal,
                showAddRoomDialog, rooms, roomSummaries, { navController.navigate("room/$it") }, viewModel,
            ),
        )
    }

    // The edit dialog needs the loaded object, so it stays hidden while obj is still null, even if
    // its flag is set.
    obj.value?.let { o ->
        if (showEditDialog.value) EditObjectDialog(o, viewModel) { showEditDialog.value = false }
    }
    if (showAddRoomDialog.value) AddRoomDialog(viewModel) { showAddRoomDialog.value = false }
    // Generating closes the sheet first and then starts generation; the callback stores the
    // outcome in result.
    if (showReportSheet.value) {
        // With no session, allowedFormats falls back to an empty set, and the sheet then shows
        // only its no-templates message.
        ReportSheet(
            allowed = session?.allowedFormats.orEmpty(),
            onGenerate = { formats ->
                showReportSheet.value = false
                viewModel.generateReport(context, formats) { result = it }
            },
            onDismiss = { showReportSheet.value = false },
        )
    }
    // Opening the reports clears result before navigating, so the dialog is gone when the user
    // comes back.
    result?.let { r ->
        ReportResultDialog(
            result = r,
            onOpenReports = { result = null; navController.navigate("object/$objectId/reports") },
            onDismiss = { result = null },
        )
    }
}
