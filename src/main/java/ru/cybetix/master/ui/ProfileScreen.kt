package ru.cybetix.master.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ru.cybetix.master.domain.Branch
import ru.cybetix.master.security.SecurityViewModel
import ru.cybetix.master.updates.AppUpdateViewModel
import ru.cybetix.master.updates.UpdateState

/** Profile: branch and branch switching, notifications, security, app updates and logout. */
@Composable
fun ProfileScreen(vm: MasterViewModel, state: MasterState, updates: AppUpdateViewModel?, updateState: UpdateState?, security: SecurityViewModel) {
    val context = LocalContext.current
    val confirmLogout = remember { mutableStateOf(false) }
    val branchState = remember { mutableStateOf<Branch?>(null) }
    val branches = state.employee?.branches.orEmpty().filter { it.active && it.id != state.employee?.branch?.id }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Text(state.employee?.fullName ?: "Загрузка профиля…", style = MaterialTheme.typography.headlineMedium)
            Text(if (state.employee?.role == "OWNER") "Владелец" else if (state.staff) "Администратор" else "Мастер", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        state.error?.let { item { ErrorStateItem(it, vm) } }
        item { ProfileBranchHeader(state).run { Content() } }
        items(branches.size, ItemKey({ BranchIdReference.get(it) as String }, branches), ContentTypeAtIndex(NullContentType, branches)) {
            BranchItem(branches, state, branchState).run { Content(it) }
        }
        item {
            SecondaryButton(
                if (state.unread > 0) "Уведомления (${state.unread})" else "Уведомления",
                { vm.tab(4) }, Modifier.fillMaxWidth(), !state.busy, Icons.Outlined.Notifications,
            )
        }
        // Only a master's session locks and unlocks by PIN, so staff get no lock or fingerprint controls.
        if (!state.staff) item { ProfileSecuritySection(security, state).run { Content() } }
        if (updates != null && updateState != null) item { ProfileUpdateSection(updateState, updates, context, state).run { Content() } }
        item { ProfileLogoutButton(state, confirmLogout).run { Content() } }
    }
    branchState.value?.let { branch ->
        AlertDialog(
            onDismissRequest = { branchState.value = null },
            confirmButton = { TextButton({ branchState.value = null; vm.branch(branch.id) }) { Text("Перейти") } },
            dismissButton = { TextButton({ branchState.value = null }) { Text("Отмена") } },
            title = { Text("Сменить филиал?") },
            text = { Text("Вы перейдёте в филиал «${branch.name}». Списки ремонтов загрузятся заново.") },
        )
    }
    if (confirmLogout.value) {
        AlertDialog(
            onDismissRequest = { confirmLogout.value = false },
            confirmButton = { TextButton({ confirmLogout.value = false; vm.logout() }) { Text("Выйти") } },
            dismissButton = { TextButton({ confirmLogout.value = false }) { Text("Отмена") } },
            title = { Text("Выйти из аккаунта?") },
            text = { Text("Для следующего входа понадобится PIN или логин и пароль.") },
        )
    }
}
