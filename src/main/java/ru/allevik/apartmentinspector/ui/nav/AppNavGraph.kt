/*
 * Builds the app's single Compose navigation host, which maps each route string to one screen and
 * starts on the objects list. Screens share one repository, and some also receive the cloud
 * manager and the nav controller. They move on by navigating to paths built from object ids, or go
 * back by popping the back stack. Two destinations create their view models through
 * AppViewModelFactory, which takes the repository and a lambda that builds the concrete model. The
 * lock flags and the toggle callback only pass through to the objects screen.
 */
package ru.allevik.apartmentinspector.ui.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import ru.allevik.apartmentinspector.cloud.CloudManager
import ru.allevik.apartmentinspector.data.InspectionRepository
import ru.allevik.apartmentinspector.report.smeta.SmetaAssets
import ru.allevik.apartmentinspector.ui.AppViewModelFactory
import ru.allevik.apartmentinspector.ui.estimate.EstimateScreen
import ru.allevik.apartmentinspector.ui.estimate.SmetaViewModel
import ru.allevik.apartmentinspector.ui.object_detail.ObjectDetailScreen
import ru.allevik.apartmentinspector.ui.objects.ObjectListScreen
import ru.allevik.apartmentinspector.ui.objects.ObjectListViewModel
import ru.allevik.apartmentinspector.ui.reports.ReportFolderScreen
import ru.allevik.apartmentinspector.ui.reports.ReportsScreen
import ru.allevik.apartmentinspector.ui.room_detail.RoomDetailScreen
import ru.allevik.apartmentinspector.ui.settings.IndexEditorScreen
import ru.allevik.apartmentinspector.ui.settings.PriceCatalogScreen
import ru.allevik.apartmentinspector.ui.settings.YandexDiskSyncScreen

/**
 * Корневой граф навигации приложения. Стартовый экран — список «Объекты».
 *
 * @param lockEnabled включён ли замок приложения.
 * @param lockAvailable доступен ли замок на устройстве.
 * @param onToggleLock переключение замка.
 *   Все три передаются на экран «Объекты» для кнопки замка приложения.
 */
@Composable
fun AppNavGraph(
    repository: InspectionRepository,
    cloud: CloudManager,
    lockEnabled: Boolean = false,
    lockAvailable: Boolean = false,
    onToggleLock: () -> Unit = {},
    navController: NavHostController = rememberNavController(),
) {
    NavHost(navController = navController, startDestination = ROUTE_OBJECTS) {
        composable(ROUTE_OBJECTS) {
            // viewModel() scopes the instance to this back-stack entry, so the factory runs only
            // when the entry has no view model yet, and recompositions reuse the same one.
            val vm: ObjectListViewModel = viewModel(
                factory = AppViewModelFactory(repository) { ObjectListViewModel(it, cloud) }
            )
            ObjectListScreen(
                viewModel = vm,
                onOpenObject = { id -> navController.navigate("object/$id") },
                onOpenCatalog = { navController.navigate(ROUTE_PRICE_CATALOG) },
                onOpenIndexEditor = { navController.navigate(ROUTE_INDEX_EDITOR) },
                onOpenYandexSync = { navController.navigate(ROUTE_YANDEX_DISK_SYNC) },
                lockEnabled = lockEnabled,
                lockAvailable = lockAvailable,
                onToggleLock = onToggleLock,
            )
        }
        composable(ROUTE_YANDEX_DISK_SYNC) {
            // Popping returns to the entry below, which is the objects list when this screen was
            // opened from there.
            YandexDiskSyncScreen(onBack = { navController.popBackStack() })
        }
        composable(ROUTE_PRICE_CATALOG) {
            PriceCatalogScreen(
                repository = repository,
                navController = navController
            )
        }
        // Declaring objectId as LongType makes the segment reach the destination as a Long instead
        // of a String.
        composable(
            route = ROUTE_OBJECT_DETAIL,
            arguments = listOf(navArgument("objectId") { type = NavType.LongType })
        ) {
            ObjectDetailScreen(
                repository = repository,
                cloud = cloud,
                navController = navController
            )
        }
        composable(
            route = ROUTE_ROOM_DETAIL,
            arguments = listOf(navArgument("roomId") { type = NavType.LongType })
        ) {
            RoomDetailScreen(repository = repository, navController = navController)
        }
        composable(ROUTE_INDEX_EDITOR) {
            IndexEditorScreen(repository = repository, navController = navController)
        }
        // Path arguments for this and the following object routes are read by the screens from the
        // back-stack entry, not passed here as parameters.
        composable(
            route = ROUTE_ESTIMATE,
            arguments = listOf(navArgument("objectId") { type = NavType.LongType })
        ) { entry ->
            val objectId = entry.arguments?.getLong("objectId") ?: 0L
            val context = LocalContext.current
            // remember keeps the loaded model across recompositions, so SmetaAssets.model is
            // called once while this destination stays composed rather than on every frame.
            val model = remember { SmetaAssets.model(context) }
            // The objectId read above falls back to 0L when the entry carries no arguments.
            // Because the view model is cached per entry, only the id read at its creation is
            // kept.
            val vm: SmetaViewModel = viewModel(
                factory = AppViewModelFactory(repository) { SmetaViewModel(it, objectId, model) }
            )
            EstimateScreen(
                viewModel = vm,
                onBack = { navController.popBackStack() }
            )
        }
        composable(
            route = ROUTE_OBJECT_REPORTS,
            arguments = listOf(navArgument("objectId") { type = NavType.LongType })
        ) {
            ReportsScreen(repository = repository, navController = navController)
        }
        // The folder name arrives as the single path segment after "reports", so
        // "object/7/reports/Acts" yields objectId 7 and folderName "Acts".
        composable(
            route = ROUTE_REPORT_FOLDER,
            arguments = listOf(
                navArgument("objectId") { type = NavType.LongType },
                // имя папки — произвольный текст, не число
                navArgument("folderName") { type = NavType.StringType }
            )
        ) {
            ReportFolderScreen(repository = repository, navController = navController)
        }
    }
}

/**
 * Routes are matched by their segments: "object/5" matches ROUTE_OBJECT_DETAIL, while
 * "object/5/estimate" and "object/5/reports" match the longer routes below.
 */
private const val ROUTE_OBJECTS = "objects"
private const val ROUTE_YANDEX_DISK_SYNC = "yandex_disk_sync"
private const val ROUTE_PRICE_CATALOG = "price_catalog"
private const val ROUTE_OBJECT_DETAIL = "object/{objectId}"
private const val ROUTE_ROOM_DETAIL = "room/{roomId}"
private const val ROUTE_INDEX_EDITOR = "index_editor"
private const val ROUTE_ESTIMATE = "object/{objectId}/estimate"
private const val ROUTE_OBJECT_REPORTS = "object/{objectId}/reports"
/**
 * Each placeholder name here must equal the navArgument name declared in the graph, or the
 * argument will not be bound.
 */
private const val ROUTE_REPORT_FOLDER = "object/{objectId}/reports/{folderName}"
