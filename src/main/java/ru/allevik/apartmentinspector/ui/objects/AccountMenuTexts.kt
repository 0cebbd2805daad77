/*
 * Composable text pieces for the account menu. The session row hides optional parts that are
 * empty, the lock label is chosen by the current lock state, and fixed hint texts are picked by an
 * enum entry.
 */
package ru.allevik.apartmentinspector.ui.objects

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.allevik.apartmentinspector.cloud.CloudSession

/** Подпись строки аккаунта: пользователь, компания, остаток осмотров. */
@Composable
internal fun SessionItemText(session: CloudSession) {
    Column {
        Text(session.title)
        // A blank company adds no line, so a session without one shows only the title and the
        // count.
        if (session.company.isNotBlank()) Text(session.company, style = MaterialTheme.typography.bodySmall)
        // Null hides this line entirely, but zero is not null and is shown as "Осталось осмотров:
        // 0".
        session.inspectionsLeft?.let {
            Text("Осталось осмотров: $it", style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
internal fun LockMenuText(lockEnabled: Boolean) {
    // The label names the opposite action, so an enabled lock offers to turn it off.
    Text(if (lockEnabled) "Отключить защиту входа" else "Включить защиту входа")
}

/** Пояснения в меню аккаунта. */
internal enum class AppGuideContext(val hint: String) {
    SignIn("Защита входа недоступна: на устройстве не настроена блокировка экрана или биометрия"),
    Logout("При выходе данные объектов удаляются с этого устройства"),
}

@Composable
internal fun AppGuideHintMenuText(context: AppGuideContext) {
    Text(context.hint, style = MaterialTheme.typography.bodySmall)
}
