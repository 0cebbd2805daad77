/*
 * Lists an object's exported report folders and the files inside them, both screens reading route
 * arguments through navArgs and getting an ObjectReportsViewModel built for objectId.
 * ReportsScreen lists folders and navigates to a folder route that carries the encoded folder
 * name. ReportFolderScreen reads that name back and lists the folder's files. Both put their rows
 * into ReportsScaffold, which supplies the top bar with a back button and a snackbar host.
 * openFile hands a file to another app through a FileProvider URI and reports whether any app
 * accepted it.
 */
package ru.allevik.apartmentinspector.ui.reports

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.format.Formatter
import android.webkit.MimeTypeMap
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import java.io.File
import kotlinx.coroutines.launch
import ru.allevik.apartmentinspector.data.InspectionRepository
import ru.allevik.apartmentinspector.ui.AppViewModelFactory

/** Отчёты объекта: папки выгрузок, новые первыми; папка открывает список её файлов. */
@Composable
fun ReportsScreen(repository: InspectionRepository, navController: NavController) {
    val context = LocalContext.current
    // Without a back-stack entry, objectId becomes 0. Bundle.getLong also returns 0 for a missing
    // key.
    val objectId = navArgs()?.getLong("objectId") ?: 0L
    // The factory lambda runs only when this store owner has no such view model yet, so later
    // recompositions reuse the instance created with the first objectId.
    val vm: ObjectReportsViewModel = viewModel(
        factory = AppViewModelFactory(repository) { ObjectReportsViewModel(it, objectId) }
    )
    val obj by vm.obj.collectAsState()
    // The folders are read from disk again only when obj changes. Until obj loads the list is
    // empty, which also keeps the empty-state row below hidden.
    val folders = remember(obj) { obj?.let { vm.folders(context, it) }.orEmpty() }
    ReportsScaffold(obj?.title?.let { "Отчёты: $it" } ?: "Отчёты", navController) {
        // Requiring obj != null keeps the empty message from flashing while the object is still
        // loading.
        if (obj != null && folders.isEmpty()) {
            item { Text("Отчётов пока нет", modifier = Modifier.padding(16.dp)) }
        }
        // Rows are keyed by folder name. listFiles returns null when the directory can't be read,
        // and that case is shown as 0 files.
        items(folders, key = { it.name }) { dir ->
            ListItem(
                headlineContent = { Text(dir.name) },
                supportingContent = { Text("Файлов: ${dir.listFiles()?.count { it.isFile } ?: 0}") },
                modifier = Modifier.fillMaxWidth().clickable {
                    // The name is URL-encoded so that spaces or slashes stay within one route
                    // segment. ReportFolderScreen reads it back as the folderName argument.
                    navController.navigate("object/$objectId/reports/${Uri.encode(dir.name)}")
                },
            )
        }
    }
}

/** Файлы одной папки отчёта с размером; нажатие открывает файл во внешнем приложении. */
@Composable
fun ReportFolderScreen(repository: InspectionRepository, navController: NavController) {
    val context = LocalContext.current
    val args = navArgs()
    val objectId = args?.getLong("objectId") ?: 0L
    // A missing folderName becomes an empty string, which is also used as the title.
    val folderName = args?.getString("folderName").orEmpty()
    val vm: ObjectReportsViewModel = viewModel(
        factory = AppViewModelFactory(repository) { ObjectReportsViewModel(it, objectId) }
    )
    val obj by vm.obj.collectAsState()
    // As with the folders, the file list is rebuilt only when obj changes, not on every
    // recomposition.
    val files = remember(obj) { obj?.let { vm.files(context, it, folderName) }.orEmpty() }
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // The screen passes its own snackbar state so that the click handler below can post into this
    // scaffold's host.
    ReportsScaffold(folderName, navController, snackbar) {
        items(files, key = { it.name }) { file ->
            ListItem(
                headlineContent = { Text(file.name) },
                supportingContent = { Text(Formatter.formatShortFileSize(context, file.length())) },
                modifier = Modifier.fillMaxWidth().clickable {
                    // openFile returns false when no activity takes the intent. showSnackbar
                    // suspends, so it is launched in the composition's coroutine scope.
                    if (!openFile(context, file)) {
                        scope.launch { snackbar.showSnackbar("Нет приложения, чтобы открыть ${file.name}") }
                    }
                },
            )
        }
    }
}

/** Аргументы маршрута из записи стека, в которой показан экран. */
@Composable
private fun navArgs() = (LocalViewModelStoreOwner.current as? NavBackStackEntry)?.arguments

/**
 * Shared frame for both screens: a top bar with the title and a back button that pops the back
 * stack, a snackbar host, and a LazyColumn filled by content. The default snackbar state is
 * remembered per call site, for screens that post no messages.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ReportsScaffold(
    title: String,
    navController: NavController,
    snackbar: SnackbarHostState = remember { SnackbarHostState() },
    content: LazyListScope.() -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = { TextButton(onClick = { navController.popBackStack() }) { Text("Назад") } }
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { inner ->
        LazyColumn(Modifier.fillMaxSize().padding(inner), content = content)
    }
}

/**
 * Открывает файл через FileProvider (тип — по расширению); false, если открыть нечем.
 */
private fun openFile(context: Context, file: File): Boolean {
    // The authority is the package name plus ".fileprovider" and has to match the declared
    // provider. getUriForFile throws IllegalArgumentException for a file outside the provider's
    // configured paths.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "*/*"
    // The read grant lets the receiving app open the content URI without any storage permission of
    // its own.
    val intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, type)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // Only ActivityNotFoundException is caught, meaning no installed app accepts this intent. It
    // becomes false so the caller can tell the user.
    return try {
        context.startActivity(intent)
        true
    } catch (e: ActivityNotFoundException) {
        false
    }
}
