package ru.cybetix.master.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.speech.RecognizerIntent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.cybetix.master.domain.MissingPartBody
import ru.cybetix.master.domain.Photo
import ru.cybetix.master.domain.Repair
import ru.cybetix.master.domain.photoKinds
import ru.cybetix.master.domain.statusLabels

/**
 * Card of the open repair: its sections in one list, the actions pinned below it, and the dialogs
 * those actions open through the shared dialog key.
 */
@Composable
fun DetailScreen(vm: MasterViewModel, state: MasterState) {
    val repair = state.selected ?: return
    val context = LocalContext.current
    val dialog = rememberSaveable { mutableStateOf<String?>(null) }
    val comment = rememberSaveable { mutableStateOf("") }
    val staff = state.staff
    // A preview shows the card without photos; only an accepted, active repair can be changed.
    val preview = repair.accessMode == "PREVIEW"
    val editable = !preview && !repair.canAccept && repair.status in activeStatuses
    val jobs = repair.jobs.filter { it.cancelledAt == null }
    val parts = repair.parts.filter { it.returnedAt == null }
    val noParts = parts.isEmpty() && repair.noPartsReason.isNullOrBlank()

    BackHandler(onBack = vm::closeDetail)
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) vm.mutate({ uploadPickedPhoto(vm, context, uri, it) })
    }
    val speech = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
            ?.takeIf { it.isNotBlank() }?.let { vm.assist("dictation", it) }
    }
    // The shot's file and kind are kept across rotation; the camera writes into the file.
    var cameraPath by rememberSaveable { mutableStateOf<String?>(null) }
    var cameraKind by rememberSaveable { mutableStateOf<String?>(null) }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val file = cameraPath?.let(::File)
        val kind = cameraKind
        cameraPath = null
        if (ok && file != null && kind != null) {
            vm.mutate({ uploadCameraPhoto(vm, context, file, kind, it) }) { if (state.aiEnabled) vm.checkPhoto(repair.id, kind) }
        } else file?.delete()
    }
    val shoot = {
        val file = File.createTempFile("shot_", ".jpg", File(context.cacheDir, "camera").apply { mkdirs() })
        cameraPath = file.absolutePath
        camera.launch(FileProvider.getUriForFile(context, context.packageName + ".updates", file))
    }
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) shoot() else vm.notify("Разрешите доступ к камере, чтобы сфотографировать электровелосипед")
    }
    val takePhoto = { kind: String ->
        cameraKind = kind
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) shoot()
        else cameraPermission.launch(Manifest.permission.CAMERA)
    }

    Column(Modifier.fillMaxSize()) {
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(vm::closeDetail) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Назад") }
                    Column(Modifier.weight(1f)) {
                        Text("Заказ №${repair.repairNumber}", style = MaterialTheme.typography.titleLarge)
                        Text(equipment(repair), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    Surface(shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.surfaceVariant) {
                        Row(Modifier.padding(horizontal = 8.dp, vertical = 2.dp)) { StatusLabel(repair.status) }
                    }
                    TextButton(vm::refresh, enabled = !state.busy) { Text("Обновить") }
                }
            }
            state.error?.let { item { ErrorState(it, vm::refresh) } }
            repair.accessMessage?.takeIf { it.isNotBlank() }?.let { item { with(DetailAccessItem(it)) { Content() } } }
            item { with(DetailClientItem(repair, context, vm)) { Content() } }
            item { with(DetailIssueItem(repair, state, editable, vm, staff)) { Content() } }
            if (state.assistKind in listOf("tips", "works", "dictation", "message", "report")) item { AssistSection(vm, state) }
            state.insight?.let { item { InsightHistoryItem(it) } }
            // Review has its own checks in the actions below; a waiting part asks what is missing.
            val statuses = repair.allowedStatuses.filter { it != "READY_FOR_REVIEW" && it != repair.status }
            if (editable && statuses.isNotEmpty()) item {
                DetailSection("Статус", statusLabels[repair.status] ?: repair.status) {
                    statuses.forEach { status ->
                        SecondaryButton(statusLabels[status] ?: status, {
                            if (status == "WAITING_PART") dialog.value = "waitingPart" else vm.mutate({ updateStatus(vm, status, it) })
                        }, Modifier.fillMaxWidth(), !state.busy)
                    }
                }
            }
            if (!preview && !repair.photoStepsExempt) item {
                DetailSection("Фото этапов ремонта") {
                    photoKinds.forEach { (kind, label) ->
                        val shot = state.photos.lastOrNull { it.kind == kind }
                        Text((if (shot != null) "✓ " else "• ") + label, color = if (shot != null) RepairColors.green else MaterialTheme.colorScheme.onSurfaceVariant)
                        shot?.let { PhotoPreview(vm, repair.id, it) }
                        if (editable) SecondaryButton(if (shot != null) "Переснять" else "Сфотографировать", { takePhoto(kind) }, Modifier.fillMaxWidth(), !state.busy, Icons.Outlined.PhotoCamera)
                    }
                }
            }
            item { DetailJobsSection(jobs, editable, dialog, vm, state, speech) }
            item { detailScreenPartsItem(parts, repair, editable, dialog, vm, state, noParts, staff) }
            item { detailScreenTotalItem(repair) }
            if (!preview) {
                item { with(PhotosSectionItem(state, editable, photoPicker, vm)) { invoke() } }
                val additional = state.photos.filter { it.kind == null }
                items(additional.size, key = { PhotoIdProperty(additional[it]) }) { PhotoItem(it, additional, vm, repair) }
            }
            item { with(CommentSectionItem(repair, editable, state, comment, vm)) { invoke() } }
        }
        if (repair.canAccept || editable) {
            DetailActions(repair.canAccept, vm, state, state.shift.isOnShift, noParts, jobs, !repair.photoStepsExempt, repair, dialog).Content()
        }
    }
    DetailDialogs(dialog, vm, state, staff)
}

/** Shows the access note of the repair. */
@Composable
internal fun DetailAccessContent(text: String) {
    Text(text, style = MaterialTheme.typography.bodyMedium)
}

/** Loads one photo of the repair and shows it; while loading or on failure a line of text stands in. */
@Composable
internal fun PhotoPreview(vm: MasterViewModel, repairId: String, photo: Photo) {
    val image by produceState<ImageBitmap?>(null, repairId, photo.id) {
        value = runCatching {
            val bytes = vm.repository.photo(repairId, photo.id)
            withContext(Dispatchers.Default) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() }
        }.getOrNull()
    }
    image?.let {
        Image(it, "Фото от ${formatInstant(photo.createdAt)}", Modifier.fillMaxWidth().heightIn(max = 240.dp), contentScale = ContentScale.Fit)
    } ?: Text("Фото от ${formatInstant(photo.createdAt)}", color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** Starts speech recognition; the dictated text comes back through the launcher's callback. */
internal fun dictate(speech: ManagedActivityResultLauncher<Intent, ActivityResult>, vm: MasterViewModel) {
    try {
        speech.launch(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")
                .putExtra(RecognizerIntent.EXTRA_PROMPT, "Перечислите выполненные работы и запчасти")
        )
    } catch (_: ActivityNotFoundException) {
        vm.notify("Распознавание речи недоступно на этом устройстве")
    }
}

/** Result of the assistant request for this repair; suggested works and parts can be added at once. */
@Composable
private fun AssistSection(vm: MasterViewModel, state: MasterState) {
    DetailSection("Помощник") {
        if (state.assistBusy) LinearProgressIndicator(Modifier.fillMaxWidth())
        state.assistError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        state.assistTips?.let { tips ->
            if (tips.checks.isNotEmpty()) Text("Что проверить: " + tips.checks.joinToString("; "))
            if (tips.commonFaults.isNotEmpty()) Text("Частые неисправности: " + tips.commonFaults.joinToString("; "))
        }
        state.assistMessage?.let { message -> SelectionContainer { Text(message.text) } }
        val works = state.assistWorks?.works ?: state.assistDictation?.jobs.orEmpty()
        val parts = state.assistWorks?.parts ?: state.assistDictation?.parts.orEmpty()
        state.assistWorks?.notes?.takeIf { it.isNotBlank() }?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        works.forEach { Text("Работа: ${it.name} × ${quantity(it.quantity)}" + (it.reason?.let { reason -> " — $reason" } ?: "")) }
        parts.forEach { Text("Запчасть: ${it.name} × ${quantity(it.quantity)}" + (it.reason?.let { reason -> " — $reason" } ?: "")) }
        if (state.assistDictation?.noParts == true) Text("Ремонт без запчастей")
        // Only positions matched to the price list or the stock can be added from here.
        if (works.any { it.priceItemId != null } || parts.any { it.inventoryItemId != null }) {
            val callId = state.assistWorks?.callId ?: state.assistDictation?.callId
            PrimaryButton("Добавить в ремонт", {
                vm.mutate({ repair ->
                    works.forEach { work -> work.priceItemId?.let { vm.repository.addJob(repair.id, it, work.quantity) } }
                    parts.forEach { part -> part.inventoryItemId?.let { vm.repository.addPart(repair.id, it, part.quantity) } }
                }) { vm.assistAccepted(callId); vm.closeAssist() }
            }, Modifier.fillMaxWidth(), !state.busy && !state.assistBusy)
        }
        TextButton(vm::closeAssist) { Text("Закрыть") }
    }
}

/** The dialog the key names; each confirms through a mutation and closes once it is saved. */
@Composable
private fun DetailDialogs(dialog: MutableState<String?>, vm: MasterViewModel, state: MasterState, staff: Boolean) {
    val key = dialog.value ?: return
    val close = { dialog.value = null }
    val name = rememberSaveable(key) { mutableStateOf("") }
    val price = rememberSaveable(key) { mutableStateOf("") }
    val count = rememberSaveable(key) { mutableStateOf("1") }
    val note = rememberSaveable(key) { mutableStateOf("") }
    val amount = count.value.replace(',', '.').toDoubleOrNull()
    val validAmount = amount != null && amount > 0
    val cost = price.value.replace(',', '.').toDoubleOrNull()
    val title: String
    val ready: Boolean
    val save: suspend (Repair) -> Unit
    val body: @Composable () -> Unit
    when (key) {
        "job", "part" -> {
            val parts = key == "part"
            val selected = rememberSaveable(key) { mutableStateOf<String?>(null) }
            val query = rememberSaveable(key) { mutableStateOf("") }
            val billing = rememberSaveable(key) { mutableStateOf("SEPARATE") }
            val stock = if (parts) state.stock.firstOrNull { it.id == selected.value } else null
            val enoughStock = stock == null || amount == null || amount <= stock.quantity
            title = if (parts) "Запчасть со склада" else "Работа из прайса"
            ready = selected.value != null && validAmount && enoughStock
            body = { CatalogDialogContent(selected, vm, query, parts, state, validAmount, enoughStock, count, parts && staff, stock, billing)() }
            save = save@{ repair ->
                val id = selected.value ?: return@save
                if (parts) vm.repository.addPart(repair.id, id, amount ?: return@save, if (staff) billing.value else null)
                else vm.repository.addJob(repair.id, id, amount ?: return@save)
            }
        }
        "manualJob", "manualPart" -> {
            title = if (key == "manualJob") "Своя работа" else "Своя запчасть"
            ready = name.value.isNotBlank() && cost != null && cost >= 0 && validAmount
            body = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(name.value, { name.value = it.take(160) }, label = { Text("Название") }, singleLine = true)
                    OutlinedTextField(price.value, { price.value = it.take(10) }, label = { Text("Цена за единицу, ₽") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                    OutlinedTextField(count.value, { count.value = it.take(8) }, label = { Text("Количество") }, singleLine = true, isError = !validAmount, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                    if (key == "manualJob") OutlinedTextField(note.value, { note.value = it.take(500) }, label = { Text("Комментарий") })
                }
            }
            save = {
                if (key == "manualJob") AddManualJobAction(vm, name.value.trim(), cost ?: 0.0, amount ?: 1.0, note.value.trim())(it)
                else AddManualPartAction(vm, name.value.trim(), cost ?: 0.0, amount ?: 1.0, "SEPARATE")(it)
            }
        }
        "waitingPart" -> {
            title = "Ждёт запчасть"
            ready = name.value.isNotBlank() && validAmount
            body = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(name.value, { name.value = it.take(160) }, label = { Text("Какая запчасть нужна") }, singleLine = true)
                    OutlinedTextField(count.value, { count.value = it.take(8) }, label = { Text("Количество") }, singleLine = true, isError = !validAmount, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                    OutlinedTextField(note.value, { note.value = it.take(500) }, label = { Text("Комментарий") })
                }
            }
            save = { MarkWaitingPartAction(vm, MissingPartBody(name.value.trim(), amount ?: 1.0, note.value.trim()))(it) }
        }
        "noParts" -> {
            title = "Ремонт без запчастей"
            ready = note.value.isNotBlank()
            body = { OutlinedTextField(note.value, { note.value = it.take(500) }, label = { Text("Почему запчасти не нужны") }, minLines = 2) }
            save = { reportNoParts(vm, note.value.trim(), it) }
        }
        else -> {
            title = "Передать на проверку"
            ready = true
            body = { Text("Отправить ремонт на проверку?") }
            save = { markReadyForReview(vm, it) }
        }
    }
    AlertDialog(
        onDismissRequest = close,
        title = { Text(title) },
        text = body,
        confirmButton = { TextButton({ vm.mutate(save, close) }, enabled = ready && !state.busy) { Text("Сохранить") } },
        dismissButton = { TextButton(close) { Text("Отмена") } },
    )
}
