package ru.cybetix.master.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import kotlin.math.abs
import ru.cybetix.master.domain.AiAnswer
import ru.cybetix.master.domain.WeekBranch

// Screens for the supervisory staff: the home hub, repair intake, internal
// works and the owner's review.

@Composable
fun StaffHomeScreen(vm: MasterViewModel, state: MasterState) {
    LazyColumn(
        Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { StaffProfileHeaderItem(state)(this) }
        state.error?.let { e -> item { ErrorItem(e, vm) } }
        item { NewRepairButtonItem(vm, state)(this) }
        item { with(StaffHomeStatsRow(state, vm)) { Content() } }
        // The owner block shows only when the role string is exactly "OWNER".
        if (state.employee?.role == "OWNER") item { OwnerReviewButtonItem(vm, state)(this) }
        item { InternalWorkButtonItem(vm, state)(this) }
        // The spinner appears only before the first overview has loaded. Later refreshes keep the
        // list visible.
        if (!state.overviewLoaded && state.busy) {
            item {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
        }
        item { with(StaffHomeActiveHeader(vm)) { Content() } }
        // The empty notice waits for a loaded overview, so it never flashes during the first load.
        if (state.overviewLoaded && state.homeRepairs.isEmpty()) {
            item { with(StaffHomeEmptyState(vm)) { Content() } }
        }
        // Only the first 30 repairs are listed on the hub.
        val rows = state.homeRepairs.take(30)
        // Repair ids serve as list keys and must be unique within the shown rows, or LazyColumn
        // throws.
        items(rows.size, key = { rows[it].id }) { i -> with(StaffHomeRepairItem(rows, state, vm)) { Content(i) } }
    }
}

/** Repair intake: a company bike or a simple customer order. The fields can be
 *  pre-filled from a bike lookup, a bike photo or a retold story. */
@Composable
fun NewRepairScreen(vm: MasterViewModel, state: MasterState) {
    // true — a repair of a company bike, false — a simple customer order.
    val companyState = rememberSaveable { mutableStateOf(true) }
    var company by companyState
    val modelState = rememberSaveable { mutableStateOf("") }
    var model by modelState
    val numberState = rememberSaveable { mutableStateOf("") }
    var number by numberState
    val nameState = rememberSaveable { mutableStateOf("") }
    val name by nameState
    val phoneState = rememberSaveable { mutableStateOf("") }
    var phone by phoneState
    val issueState = rememberSaveable { mutableStateOf("") }
    var issue by issueState
    val specializationState = rememberSaveable { mutableStateOf("UNIVERSAL") }
    var specialization by specializationState
    // The bike's photo: the path is kept (so the system doesn't lose the file
    // under rotation).
    var photoPath by rememberSaveable { mutableStateOf<String?>(null) }
    val showStoryState = rememberSaveable { mutableStateOf(false) }
    var showStory by showStoryState
    var storyText by rememberSaveable { mutableStateOf("") }
    // The photo's bytes are kept in memory only, not in the saver.
    val photoState = remember { mutableStateOf<ByteArray?>(null) }
    var photoBytes by photoState
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // The camera writes a jpg into the cache dir; a successful shot is read in the
    // background and handed to the ViewModel, a cancelled one is deleted.
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val path = photoPath
        val file = path?.let { File(it) }
        // The path is read into a local first and then cleared, so a later shot never picks up a
        // stale file from this one.
        photoPath = null
        if (ok && file != null) scope.launch {
            // The bytes are read and the temp file is deleted on the IO dispatcher. After this,
            // only the in-memory copy remains.
            val bytes = withContext(Dispatchers.IO) { file.readBytes().also { file.delete() } }
            photoBytes = bytes
            vm.readBikePhoto(bytes)
        } else file?.delete()
    }
    val askPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) launchCamera(ctx, takePhoto) { photoPath = it }
        else vm.notify("Разрешите доступ к камере, чтобы сфотографировать велосипед")
    }

    val r = state.lookup
    val rent = r?.rental
    // A company bike that is currently out on an active rental.
    val rented = company && r != null && r.found && rent != null && rent.active
    // Ready: an issue of at least 2 characters; a simple order also needs a name
    // and a phone of at least 5 characters.
    val ready = issue.trim().length >= 2 && (company || (name.trim().isNotEmpty() && phone.trim().length >= 5))

    // Pre-fill the model from the looked-up bike, only while the field is empty.
    LaunchedEffect(r?.bike?.bikeModel) {
        // This only fills a blank field, so a model the user typed is never replaced by the
        // lookup.
        if (model.isBlank()) r?.bike?.bikeModel?.let { model = it }
    }
    // AI pre-fill from the bike's PHOTO: the number and model read from it fill the
    // fields and mark the bike as a company one.
    val read = state.bikeRead
    LaunchedEffect(read) {
        // This reads state.bikeRead rather than the key, so the effect acts on the current value
        // each time the read result changes.
        state.bikeRead?.let { bike ->
            bike.bikeModel?.let { model = it }
            if (!bike.bikeNumber.isNullOrBlank()) {
                // The company flag and number change only when a number was read. The model, by
                // contrast, is overwritten whenever one is present, even over user input.
                company = true; number = bike.bikeNumber
            }
        }
    }
    // AI pre-fill from a retold story; all of it stays editable.
    val story = state.story
    LaunchedEffect(story) {
        state.story?.let { story ->
            story.bikeModel?.takeIf { it.isNotBlank() }?.let { model = it }
            story.bikeNumber?.takeIf { it.isNotBlank() }?.let { number = it; company = true }
            // This is applied after the number, so an explicit company flag from the story wins
            // over the "true" implied by a recognised number.
            story.isCompanyBike?.let { company = it }
            if (story.issueDescription.isNotBlank()) issue = story.issueDescription
            // Only the three known specializations are taken. Any other value keeps the current
            // choice.
            if (story.requiredSpecialization in listOf("UNIVERSAL", "ELECTRICIAN", "MECHANIC"))
                specialization = story.requiredSpecialization
            // The dialog is closed and its text cleared only once a story result has actually been
            // applied.
            showStory = false; storyText = ""
            vm.storyApplied()
        }
    }
    // The bike's history for the entered number and model, debounced while typing.
    LaunchedEffect(number, model) {
        // LaunchedEffect restarts on every change of number or model, which cancels this delay.
        // The lookup runs only after a 600 ms pause in typing.
        delay(600)
        vm.loadIntakeInsight(number, model)
    }

    if (showStory) {
        AlertDialog(
            onDismissRequest = { showStory = false; vm.closeStory() },
            title = { Text("Рассказать историю") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedTextField(
                        storyText, { storyText = it.take(3000) },
                        modifier = Modifier.fillMaxWidth().testTag("story"),
                        enabled = !state.assistBusy,
                        label = { Text("Что случилось") },
                        maxLines = 8,
                        minLines = 4,
                    )
                    if (state.assistBusy) LinearProgressIndicator(Modifier.fillMaxWidth())
                    state.assistError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !state.assistBusy && storyText.trim().length >= 3,
                    onClick = { vm.readStory(storyText) },
                ) { Text("Распознать") }
            },
            dismissButton = {
                TextButton(onClick = { showStory = false; vm.closeStory() }) { Text("Отмена") }
            },
        )
    }

    LazyColumn(
        Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { NewRepairHeader() }
        item { NewRepairPhotoRow(ctx, state, photoBytes, takePhoto, askPermission) { photoPath = it } }
        // Retelling a story to the AI is offered only when the AI is enabled.
        if (state.aiEnabled) {
            item { NewRepairStoryButton(showStoryState, state) }
        }
        item { NewRepairKindSwitch(company, state, vm) { company = it } }
        item { NewRepairNumberField(state, company, vm, number) { number = it } }
        // For a company bike: the lookup result and a warning when it is rented out.
        if (company) item { NewRepairLookupItem(state, r, vm, numberState, rented) }
        item { NewRepairModelField(state, modelState) }
        // Bike's prehistory. If it is empty — we don't show the block (normal intake).
        state.intakeInsight?.let { ins ->
            if (ins.previous.isNotEmpty() || ins.estimateHours != null) {
                item { NewRepairInsightItem(ins) }
            }
        }
        if (!company) {
            item { NewRepairNameField(state, nameState) }
            item { NewRepairPhoneField(state, phone) { phone = it } }
        }
        item { NewRepairIssue(state, issue) { issue = it } }
        item { NewRepairSpecializationRow(specializationState, state) }
        item {
            NewRepairSubmitButton(
                state, vm, companyState, issueState, numberState, modelState, nameState, phoneState, specializationState, ready, photoState,
            )
        }
    }
}

@Composable
private fun NewRepairHeader() {
    Text("Новый ремонт", style = MaterialTheme.typography.headlineMedium)
}

/** The bike's photo: the camera starts at once when allowed, otherwise the permission is asked. */
@Composable
private fun NewRepairPhotoRow(
    ctx: Context,
    state: MasterState,
    photo: ByteArray?,
    takePhoto: ManagedActivityResultLauncher<Uri, Boolean>,
    askPermission: ManagedActivityResultLauncher<String, Boolean>,
    onPath: (String) -> Unit,
) {
    SecondaryButton(
        if (photo == null) "Сфотографировать велосипед" else "Переснять велосипед",
        {
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                launchCamera(ctx, takePhoto, onPath)
            } else askPermission.launch(Manifest.permission.CAMERA)
        },
        Modifier.fillMaxWidth().testTag("bike-photo"),
        !state.busy,
        AppIcons.photo,
    )
    if (state.operation == "bikephoto") LinearProgressIndicator(Modifier.fillMaxWidth())
    state.bikeReadNote?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
}

/** A company bike or a customer order; switching drops the RentProg lookup of the previous kind. */
@Composable
private fun NewRepairKindSwitch(company: Boolean, state: MasterState, vm: MasterViewModel, onChange: (Boolean) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf(true to "Велосипед компании", false to "Заказ клиента").forEach { (kind, title) ->
            FilterChip(
                selected = company == kind,
                onClick = { onChange(kind); vm.clearLookup() },
                label = { Text(title) },
                enabled = !state.busy,
            )
        }
    }
}

/** Bike number; for a company bike an edit drops the lookup made for the old number. */
@Composable
private fun NewRepairNumberField(state: MasterState, company: Boolean, vm: MasterViewModel, number: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = number,
        onValueChange = { onChange(it.take(80)); if (company) vm.clearLookup() },
        modifier = Modifier.fillMaxWidth().testTag("bike-number"),
        enabled = !state.busy,
        label = { Text(if (company) "Номер велосипеда" else "Номер велосипеда, если есть") },
        singleLine = true,
    )
}

@Composable
private fun NewRepairPhoneField(state: MasterState, phone: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = phone,
        onValueChange = { onChange(it.take(40)) },
        modifier = Modifier.fillMaxWidth(),
        enabled = !state.busy,
        label = { Text("Телефон клиента") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
    )
}

@Composable
private fun NewRepairIssue(state: MasterState, issue: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = issue,
        onValueChange = { onChange(it.take(3000)) },
        modifier = Modifier.fillMaxWidth().testTag("issue"),
        enabled = !state.busy,
        label = { Text("Что случилось") },
        minLines = 3,
    )
}

/** Internal works: pick additional works and a master, then submit. */
@Composable
fun InternalWorkScreen(vm: MasterViewModel, state: MasterState) {
    val bikeState = rememberSaveable { mutableStateOf("") }
    // Comma-separated list of the picked additional works.
    val worksState = rememberSaveable { mutableStateOf("") }
    val works by worksState
    val masterState = rememberSaveable { mutableStateOf("") }
    // The Unit key runs the load once each time the screen enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) { vm.loadInternalChoices() }

    // Splitting an empty string yields one empty item, and blank items are dropped. So "" gives no
    // works, and "a,,b" gives a and b.
    val picked = works.split(',').filter { it.isNotBlank() }

    LazyColumn(
        Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { InternalWorkHeader() }
        item { InternalWorkNumberItem(state, bikeState)(this) }

        item { InternalWorkTitle() }
        if (state.dopWorks.isEmpty()) item { InternalWorkBusyHintItem(state)(this) }
        // Work ids are list keys and must be unique.
        items(state.dopWorks.size, key = { state.dopWorks[it].id }) { i ->
            InternalWorkPriceItemRow(state.dopWorks, i, picked, worksState, state)
        }

        item { InternalWorkMastersTitle() }
        items(state.masters.size, key = { state.masters[it].id }) { i ->
            InternalWorkMasterRow(state.masters, i, masterState, state)
        }

        item {
            CreateInternalWorkItem(
                state, vm, bikeState, picked, masterState, worksState,
            )(this)
        }
    }
}

/** Reads and writes of the internal-work screen's saved fields, shared by its list items. */
internal fun internalWorkNumber(state: MutableState<String>) = state.value
internal fun setInternalWorkNumber(state: MutableState<String>, value: String) { state.value = value }
internal fun internalWorkMaster(state: MutableState<String>) = state.value
internal fun setMaster(state: MutableState<String>, value: String) { state.value = value }
internal fun setChosen(state: MutableState<String>, value: String) { state.value = value }

@Composable
private fun InternalWorkHeader() {
    Text("Внутренняя работа", style = MaterialTheme.typography.headlineMedium)
}

@Composable
private fun InternalWorkTitle() {
    SectionHeader("Работы", "Можно выбрать несколько")
}

@Composable
private fun InternalWorkMastersTitle() {
    SectionHeader("Мастер", "Кто выполнил работу")
}

/** Relative change as a signed percentage; empty when there is no base value. */
private fun change(now: Double, before: Double): String {
    // A zero base would make the Double division yield Infinity or NaN, so no percentage is shown
    // at all.
    if (before == 0.0) return ""
    // Example: now 120 and before 100 give " +20%", and now 80 gives " −20%". The sign is chosen
    // separately and the rounded value is made absolute, so a drop never shows a doubled minus.
    // The minus is the typographic "−", not a hyphen.
    return " " + (if (now >= before) "+" else "−") + abs(Math.round((now - before) / before * 100)) + "%"
}

/** Money in rubles. */
private fun rub(v: Double) = "${quantity(v)} ₽"

/** Owner's review for a chosen number of days: per-branch figures, an AI digest
 *  and questions to the AI. */
@Composable
fun OwnerReviewScreen(vm: MasterViewModel, state: MasterState) {
    var days by rememberSaveable { mutableStateOf(7) }
    var question by rememberSaveable { mutableStateOf("") }
    // This runs on first composition and again whenever the day count changes, so picking a new
    // period refetches the figures.
    LaunchedEffect(days) { vm.loadOwnerWeek(days) }

    LazyColumn(
        Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { OwnerReviewHeader() }
        item { OwnerDaysPicker(days) { days = it } }

        // The spinner shows only while the busy marker equals "week". Other owner requests don't
        // show it.
        if (state.ownerBusy == "week") item { OwnerLoading() }
        state.ownerError?.let { err -> item { OwnerErrorRow(err) } }

        state.ownerWeek?.branches?.let { rows ->
            items(rows.size, key = { rows[it].branch }) { i -> OwnerReviewItem(rows)(this, i) }
        }

        if (state.aiEnabled) {
            item { OwnerDigestButton(state, vm, days) }
            state.ownerDigest?.takeIf { it.isNotBlank() }?.let { text ->
                item { OwnerDigestText(text) }
            }
            item { OwnerQuestionField(state, question) { question = it } }
            item { OwnerAskButton(state, vm, question) }
            state.ownerAnswer?.let { a -> item { OwnerAnswerRow(a) } }
        }
    }
}

@Composable
private fun OwnerReviewHeader() {
    Text("Разбор по филиалам", style = MaterialTheme.typography.headlineMedium)
}

@Composable
private fun OwnerDaysPicker(days: Int, onChange: (Int) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf(7, 14, 30).forEach { d ->
            FilterChip(selected = days == d, onClick = { onChange(d) }, label = { Text("$d дн.") })
        }
    }
}

@Composable
private fun OwnerLoading() {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

@Composable
private fun OwnerErrorRow(error: String) {
    Text(error, color = MaterialTheme.colorScheme.error)
}

/** One branch's figures, each with its change against the previous period of the same length. */
internal fun OwnerReviewBranchContent(branch: WeekBranch): @Composable ColumnScope.() -> Unit = {
    val before = branch.before
    Text("Принято: ${branch.accepted}" + change(branch.accepted.toDouble(), before.accepted.toDouble()))
    Text("Выдано: ${branch.issued}" + change(branch.issued.toDouble(), before.issued.toDouble()))
    Text("Выручка: ${rub(branch.revenue)}" + change(branch.revenue, before.revenue))
    Text("Средний чек: ${rub(branch.avgCheck)}" + change(branch.avgCheck, before.avgCheck))
    Text("Повторные обращения: ${Math.round(branch.repeatShare * 100)}%" + change(branch.repeatShare, before.repeatShare))
    if (branch.stale > 0) Text("Зависли без движения: ${branch.stale}", color = MaterialTheme.colorScheme.error)
}

@Composable
private fun OwnerDigestButton(state: MasterState, vm: MasterViewModel, days: Int) {
    SecondaryButton(
        if (state.ownerBusy == "digest") "Готовим сводку…" else "Сводка AI",
        { vm.ownerDigest(days) },
        Modifier.fillMaxWidth().testTag("owner-digest"),
        state.ownerBusy == null,
        AppIcons.sparkles,
    )
}

@Composable
private fun OwnerDigestText(text: String) {
    Surface(shape = MaterialTheme.shapes.medium, color = RepairColors.blueBackground) {
        Text(text, Modifier.fillMaxWidth().padding(14.dp))
    }
}

@Composable
private fun OwnerQuestionField(state: MasterState, question: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = question,
        onValueChange = { onChange(it.take(500)) },
        modifier = Modifier.fillMaxWidth().testTag("owner-question"),
        enabled = state.ownerBusy == null,
        label = { Text("Вопрос AI по филиалам") },
        minLines = 2,
    )
}

@Composable
private fun OwnerAskButton(state: MasterState, vm: MasterViewModel, question: String) {
    PrimaryButton(
        if (state.ownerBusy == "ask") "Спрашиваем…" else "Спросить",
        { vm.ownerAsk(question.trim()) },
        Modifier.fillMaxWidth().testTag("owner-ask"),
        state.ownerBusy == null && question.isNotBlank(),
        AppIcons.sparkles,
    )
}

/** The AI's table answer: a title and label–value rows. */
@Composable
private fun OwnerAnswerRow(answer: AiAnswer) {
    Surface(shape = MaterialTheme.shapes.medium, color = RepairColors.blueBackground) {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(answer.title, style = MaterialTheme.typography.titleMedium)
            answer.rows.forEach { row -> Text("${row.label}: ${row.value}") }
        }
    }
}

/** Creates a fileProvider URI for the camera, the launcher captures the photo into that file. */
private fun launchCamera(
    ctx: Context,
    launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    onPath: (String) -> Unit,
) {
    val dir = File(ctx.cacheDir, "camera").apply { mkdirs() }
    // Each shot gets a unique temp name in cache/camera, so parallel or repeated launches never
    // overwrite each other.
    val file = File.createTempFile("shot_", ".jpg", dir)
    // The path is stored before the camera starts, because the result callback finds the file only
    // through photoPath.
    onPath(file.absolutePath)
    // The authority is the package name plus ".updates". FileProvider.getUriForFile throws
    // IllegalArgumentException if no provider with that authority covers the camera directory.
    val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".updates", file)
    launcher.launch(uri)
}
