/*
 * Runs a three-step Compose flow that turns a photographed, picked or pasted list of phone numbers
 * into leads. ScanListScreen keeps every piece of flow state in remembered MutableState holders
 * and passes them to plain top-level handlers. In step one the user picks a source; start then
 * opens the camera (after a permission check), opens the photo picker, or jumps straight to the
 * paste box. A photo goes through readUri, which runs ScanOcr.read on a coroutine and parses the
 * lines with ScanListParser, while pasted text is parsed on tap. Both paths end in applyRows,
 * which fills the shared items list and asks the view model which numbers the company already
 * holds, dropping answers from older runs. In the review step the user renames or removes rows and
 * sets the tag and project, and addScanned sends the addable rows to the view model.
 */
package com.galsavel.app.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.galsavel.app.data.ScanListParser
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType
import com.galsavel.app.ui.design.GhostButton
import com.galsavel.app.ui.design.IosActionSheet
import com.galsavel.app.ui.design.IosColors
import com.galsavel.app.ui.design.IosGroup
import com.galsavel.app.ui.design.IosNavBar
import com.galsavel.app.ui.design.IosTag
import com.galsavel.app.ui.design.PrimaryButton
import com.galsavel.app.ui.design.Radii
import com.galsavel.app.ui.design.SheetAction
import com.galsavel.app.ui.design.Space
import com.galsavel.app.ui.design.iosPress
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** One scanned-number row: name field + number + optional flag tag + X. */
@Composable
internal fun ScanRow(item: ScanItem, onName: (String) -> Unit, onRemove: () -> Unit) {
    // Invalid rows keep an editable name, but it is drawn in the secondary colour so they read as
    // dimmed next to valid rows.
    val invalid = !item.valid
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(start = Space.l, end = Space.s, top = Space.s, bottom = Space.s),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            // Name — always editable.
            Box {
                // BasicTextField has no built-in hint, so the placeholder is drawn underneath it
                // in the same Box and only while the name is empty.
                if (item.name.isEmpty()) {
                    Text("Add name", style = AppType.label, color = AppColors.textTertiary)
                }
                // Each keystroke goes straight to onName and the row keeps no local copy, so the
                // text shown is always item.name as the parent last stored it.
                BasicTextField(
                    value = item.name,
                    onValueChange = { onName(it) },
                    singleLine = true,
                    textStyle = AppType.label.copy(
                        color = if (invalid) AppColors.textSecondary else AppColors.textPrimary
                    ),
                    cursorBrush = SolidColor(AppColors.indigo),
                    modifier = Modifier.fillMaxWidth()
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Valid numbers are grouped for display: phone "9876543210" shows as "+91 98765
                // 43210", the first five digits, a space, then the rest. Invalid numbers are shown
                // exactly as read.
                val pretty = if (item.valid) "+91 " + item.phone.take(5) + " " + item.phone.drop(5)
                else item.phone
                Text(
                    pretty,
                    style = AppType.footnote,
                    color = AppColors.textSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The tag colour depends on the flag text: invalid and do-not-call flags are red,
                // duplicates are violet, and any other flag uses the warning colour. A null flag
                // draws no tag and no spacer.
                item.flag?.let { f ->
                    Spacer(Modifier.width(Space.s))
                    IosTag(
                        f,
                        when (f) {
                            "Invalid number" -> AppColors.danger
                            "Duplicate in list" -> AppColors.violet
                            "Do not call" -> AppColors.danger
                            else -> AppColors.warning
                        },
                    )
                }
            }
        }
        // Remove — ≥44pt hit area.
        Box(
            Modifier
                .size(44.dp)
                .clip(CircleShape)
                .clickable(onClick = onRemove),
            contentAlignment = Alignment.Center
        ) {
            // The glyph is 18dp but sits inside the 44dp clickable circle, so the tap target is
            // much larger than the icon.
            Icon(Icons.Default.Close, contentDescription = "Remove", tint = AppColors.textTertiary, modifier = Modifier.size(18.dp))
        }
    }
}

@Composable
fun ScanListScreen(vm: MainViewModel) {
    // The collected app state feeds three things: leads and project sites build crmKeys and the
    // project suggestions, and addingLead and scanResult drive the review step's button and error
    // line.
    val app by vm.state.collectAsState()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only step, source and cameraUri use rememberSaveable and outlive activity recreation. The
    // photo, boxes, pasted text and item list use plain remember and start empty again after
    // recreation.
    val step = rememberSaveable { mutableStateOf(1) }
    val source = rememberSaveable { mutableStateOf(ScanSource.Camera) }
    val reading = remember { mutableStateOf(false) }
    val readError = remember { mutableStateOf<String?>(null) }
    val photo = remember { mutableStateOf<ImageBitmap?>(null) }
    val boxes = remember { mutableStateOf<List<ScanBox>>(emptyList()) }
    val pasteText = remember { mutableStateOf("") }
    val found = remember { mutableStateOf<Int?>(null) }
    val items = remember { mutableStateListOf<ScanItem>() }
    val tag = remember { mutableStateOf(defaultScanTag()) }
    val project = remember { mutableStateOf<String?>(null) }
    // cameraUri is saveable because the camera runs in another activity, and the target Uri must
    // still be here when the result comes back, even after a recreation.
    val cameraUri = rememberSaveable { mutableStateOf<Uri?>(null) }
    // phone keys of leads already in the CRM
    val crmKeys = remember(app.leads) {
        // Leads whose phone yields no key are dropped. The set is rebuilt only when app.leads
        // changes, and toScanItems uses it to mark rows already in this CRM.
        app.leads.mapNotNull { ScanListParser.key(it.phone) }.toHashSet()
    }
    // project suggestions: site names plus lead companies, trimmed and de-duplicated ignoring case
    val projects = remember(app.leads, app.projectSites) {
        (app.projectSites.map { it.name } + app.leads.mapNotNull { it.companyName })
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinctBy { it.lowercase(Locale.ROOT) }
            .sorted()
    }
    // Null means the company check is still running. True means the view model answered, and false
    // means it returned nothing, so only the local crmKeys marking applies.
    val companyChecked = remember { mutableStateOf<Boolean?>(null) }
    // Each applyRows call increments this counter. A company check whose run number no longer
    // matches it discards its answer.
    val checkRun = remember { mutableStateOf(0) }

    // The launchers are registered during composition, and each forwards its result and the
    // screen's state holders to a top-level handler.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        onCameraResult(cameraUri, scope, step, reading, readError, found, photo, boxes, ctx, items, crmKeys, companyChecked, checkRun, vm, ok)
    }
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        onGalleryResult(scope, step, reading, readError, found, photo, boxes, ctx, items, crmKeys, companyChecked, checkRun, vm, uri)
    }
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        cameraPermissionResult(ctx, takePicture, readError, cameraUri, granted)
    }
    // The Continue button in step one and Try again in step two share this launch routine.
    val begin = { start(ctx, cameraPermission, source, takePicture, readError, cameraUri, pickPhoto, step, found, photo, boxes) }

    // System back acts like the nav bar's back: on step one it closes the flow, otherwise it steps
    // back by one.
    BackHandler { back(vm, step) }

    Column(
        Modifier.fillMaxSize().background(AppColors.canvas).statusBarsPadding().navigationBarsPadding(),
    ) {
        // The back label reads Cancel on step one, since back there leaves the flow, and Back on
        // the later steps.
        IosNavBar("Scan list", true, backLabel = if (step.value == 1) "Cancel" else "Back", onBack = { back(vm, step) })
        ScanProgress(step.value)
        Box(Modifier.weight(1f)) {
            // Step 1 shows the source picker and step 2 the read screen. Any other value, in
            // practice 3, shows the review list.
            when (step.value) {
                1 -> ScanStepSource(source.value, { selectSource(source, it) }, readError.value, begin)
                2 -> ScanStepRead(
                    source.value == ScanSource.Paste,
                    photo.value,
                    boxes.value,
                    reading.value,
                    readError.value,
                    pasteText.value,
                    { pasteTextChanged(pasteText, it) },
                    found.value,
                    companyChecked.value,
                    { applyRows(items, crmKeys, scope, found, companyChecked, checkRun, vm, ScanListParser.parse(pasteText.value)) },
                    { step.value = 3 },
                    {
                        // The old error is cleared before relaunching so the read screen doesn't
                        // keep a stale message while the camera or picker opens.
                        readError.value = null
                        begin()
                    },
                    { openPhotoPicker(this, readError, source, pickPhoto) },
                )
                else -> ScanStepReview(
                    items,
                    { id, name -> renameItem(items, id, name) },
                    { id -> removeItem(items, id) },
                    tag.value,
                    { tagChanged(tag, it) },
                    project.value,
                    projects,
                    { projectChanged(project, it) },
                    app.addingLead,
                    app.scanResult,
                    { addScanned(vm, items, tag, project) },
                )
            }
        }
    }
}

// The screen's state holders, read and written by the steps' handlers below.
private fun getSource(state: MutableState<ScanSource>) = state.value
private fun setSource(state: MutableState<ScanSource>, value: ScanSource) { state.value = value }
private fun getStep(state: MutableState<Int>) = state.value
private fun setStep(state: MutableState<Int>, value: Int) { state.value = value }
private fun setFound(state: MutableState<Int?>, value: Int?) { state.value = value }
private fun setPhoto(state: MutableState<ImageBitmap?>, value: ImageBitmap?) { state.value = value }
private fun setBoxes(state: MutableState<List<ScanBox>>, value: List<ScanBox>) { state.value = value }
private fun setReadError(state: MutableState<String?>, value: String?) { state.value = value }
private fun setCameraUri(state: MutableState<Uri?>, value: Uri?) { state.value = value }
private fun setPasteText(state: MutableState<String>, value: String) { state.value = value }
private fun getTag(state: MutableState<String>) = state.value
private fun setTag(state: MutableState<String>, value: String) { state.value = value }
private fun getProject(state: MutableState<String?>) = state.value
private fun setProject(state: MutableState<String?>, value: String?) { state.value = value }

// A single checklist row and the step progress strip.
@Composable
private


/**
 * The check icon is always drawn. Only its tint and the text colour change with done, so pending
 * lines keep the same layout.
 */
fun CheckLine(text: String, done: Boolean) {
    Row(Modifier.fillMaxWidth().heightIn(min = 40.dp).padding(horizontal = Space.l), Arrangement.Start, Alignment.CenterVertically) {
        Icon(Icons.Default.Check, null, Modifier.size(18.dp), tint = if (done) AppColors.positive else AppColors.textTertiary); Spacer(Modifier.width(Space.m)); Text(text, color = if (done) AppColors.textPrimary else AppColors.textSecondary, style = AppType.subhead)
    }
}


/**
 * Draws one bar and label per step. Every bar up to the current step is filled, and only the
 * current label is highlighted: on step 2, bars 1 and 2 are indigo, bar 3 stays grey, and "2.
 * Read" is indigo.
 */
@Composable
fun ScanProgress(step: Int) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = Space.l, vertical = Space.s),
        horizontalArrangement = Arrangement.spacedBy(Space.s),
        verticalAlignment = Alignment.Top
    ) {
        listOf("Source", "Read", "Review").forEachIndexed { i, l ->
            val n = i + 1
            Column(Modifier.weight(1f), Arrangement.Top, Alignment.Start) {
                Box(
                    Modifier.fillMaxWidth().height(4.dp).clip(Radii.chip)
                        .background(if (n <= step) AppColors.indigo else AppColors.borderStrong)
                )
                Spacer(Modifier.height(Space.s))
                Text("$n. $l", color = if (n == step) AppColors.indigo else AppColors.textSecondary, style = AppType.footnote)
            }
        }
    }
}

// Reading step of the scan flow: the paste box or the photo with detected boxes,
// the status lines, and the action buttons.
@Composable
fun ScanStepRead(
    paste: Boolean, photo: ImageBitmap?, boxes: List<ScanBox>, reading: Boolean, error: String?,
    pasteText: String, onPasteChange: (String) -> Unit,
    found: Int?, companyChecked: Boolean?, onReadPaste: () -> Unit, onNext: () -> Unit,
    onRetry: () -> Unit = {}, onGallery: () -> Unit = {},
) {
    Column(Modifier.fillMaxSize().padding(horizontal = Space.l), verticalArrangement = Arrangement.Top) {
        Spacer(Modifier.height(Space.s))
        // Paste mode shows a free-text box that fills the spare height. Camera and photo modes
        // show the image area instead.
        if (paste) {
            Text("Paste the list", color = AppColors.textPrimary, style = AppType.headline)
            Spacer(Modifier.height(Space.s))
            Box(
                Modifier.fillMaxWidth().weight(1f).clip(Radii.card).background(AppColors.surface).padding(Space.l),
                contentAlignment = Alignment.TopStart,
            ) {
                if (pasteText.isEmpty()) {
                    Text("Names and numbers, any format. WhatsApp forwards work too.", color = AppColors.textTertiary, style = AppType.subhead)
                }
                BasicTextField(
                    value = pasteText, onValueChange = onPasteChange,
                    modifier = Modifier.fillMaxSize(),
                    textStyle = AppType.subhead.copy(color = AppColors.textPrimary),
                    cursorBrush = SolidColor(AppColors.indigo),
                )
            }
        } else {
            Box(
                Modifier.fillMaxWidth().weight(1f).clip(Radii.card)
                    .background(Color(0xFF1C1C1E)),
                contentAlignment = Alignment.Center,
            ) {
                if (photo != null) {
                    // The inner Box takes the photo's own aspect ratio, so ContentScale.Fit fills
                    // it with no letterboxing. The fractional box coordinates then land on the
                    // image and not on the dark margin.
                    Box(Modifier.aspectRatio(photo.width.toFloat() / photo.height), contentAlignment = Alignment.TopStart) {
                        Image(photo, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                        Canvas(Modifier.fillMaxSize()) {
                            // Box origin and size are fractions of the image size. On a 300×400 canvas,
                            // x 0.1 and w 0.4 draw a rectangle from x=30 that is 120 wide.
                            boxes.forEach { b ->
                                drawRect(
                                    color = AppColors.indigo,
                                    topLeft = Offset(b.x * size.width, b.y * size.height),
                                    size = Size(b.w * size.width, b.h * size.height),
                                    style = Stroke(width = 2.0f),
                                )
                            }
                        }
                    }
                } else if (error == null) {
                    Text("Opening photo\u2026", color = IosColors.gray2, style = AppType.subhead)
                }
            }
        }
        Spacer(Modifier.height(Space.l))
        IosGroup {
            if (paste) CheckLine("Text pasted", pasteText.isNotBlank())
            else CheckLine(when {
                reading -> "Reading text\u2026"
                else -> "Text read"
            }, !reading && error == null && photo != null)
            CheckLine(when {
                // found counts every parsed row, invalid and duplicate ones included, so this line
                // can report more numbers than the review step can add.
                found != null -> "$found numbers found"
                else -> "Finding numbers"
            }, found != null)
            // This line has four states: not started until numbers are found, in progress while
            // companyChecked is null, then a company check or a local-only check depending on
            // whether the view model answered.
            CheckLine(when {
                found == null -> "Checking your company's leads"
                companyChecked == null -> "Checking your company's leads\u2026"
                companyChecked -> "Checked against your company's leads"
                else -> "Checked against your leads"
            }, found != null && companyChecked != null)
        }
        if (error != null) {
            Spacer(Modifier.height(Space.s))
            Text(error, color = IosColors.red, style = AppType.footnote)
            // Retry and gallery buttons appear only for photo sources and never while a read is in
            // progress. Paste errors have no retry path here.
            if (!paste && !reading) {
                // A failed photo read can be retried or replaced from the gallery
                Row(horizontalArrangement = Arrangement.spacedBy(Space.s)) {
                    GhostButton("Try again", onClick = onRetry)
                    GhostButton("Pick from gallery", onClick = onGallery)
                }
            }
        }
        Spacer(Modifier.height(Space.l))
        // Paste mode shows Find numbers until a parse has set found, then switches to the same
        // Review button the photo path uses.
        if (paste && found == null) {
            PrimaryButton("Find numbers", onClick = onReadPaste, enabled = pasteText.isNotBlank(), modifier = Modifier.fillMaxWidth().padding(bottom = Space.l))
        } else {
            // The Review button is enabled only for a positive count. A null count shows "Review 0
            // numbers" and zero shows "No numbers found", and both are disabled.
            PrimaryButton(
                when { found == null -> "Review ${found ?: 0} numbers"; found == 0 -> "No numbers found"; else -> "Review $found numbers" },
                onClick = onNext, enabled = (found ?: 0) > 0,
                modifier = Modifier.fillMaxWidth().padding(bottom = Space.l),
            )
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// Source card
// ─────────────────────────────────────────────────────────────────────────────
/**
 * One radio-style option card.
 *
 * - 48x48dp glyph container on `canvas` (`Radii.card`) with a 24dp `textPrimary` glyph;
 * - title `AppType.headline` over sub `AppType.footnote` on `textSecondary`;
 * - selected = 2dp `indigo` border + filled 24dp `indigo` circle with an `onIndigo` check,
 *   unselected = 2dp `borderStrong` circle outline.
 *
 * Press handling goes through `Modifier.iosPress`.
 */
@Composable
private fun SourceCard(
    title: String, sub: String, icon: ImageVector,
    on: Boolean, onClick: () -> Unit,
) {
    // The indigo border is added only when selected, after the clip and background, so it follows
    // the card's rounded shape. Unselected cards have no border at all.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(Radii.card)
            .background(AppColors.surface)
            .let { if (on) it.border(2.dp, AppColors.indigo, Radii.card) else it }
            .iosPress { onClick() }
            .padding(Space.l),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(48.dp)
                .clip(Radii.card)
                .background(AppColors.canvas),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, null, Modifier.size(24.dp), tint = AppColors.textPrimary)
        }
        Spacer(Modifier.width(Space.l))
        Column(Modifier.weight(1f)) {
            Text(title, color = AppColors.textPrimary, style = AppType.headline)
            Text(sub, color = AppColors.textSecondary, style = AppType.footnote)
        }
        // Radio marker — selected ⇒ solid indigo fill; unselected ⇒ outline.
        Box(
            Modifier
                .size(24.dp)
                .clip(CircleShape)
                .let {
                    // The whole marker circle is filled when selected. Otherwise only a 2dp
                    // outline is drawn, so both states keep the same 24dp size.
                    if (on) it.background(AppColors.indigo)
                    else it.border(2.dp, AppColors.borderStrong, CircleShape)
                },
            contentAlignment = Alignment.Center,
        ) {
            if (on) {
                Icon(
                    Icons.Default.Check, null,
                    Modifier.size(16.dp), tint = AppColors.onIndigo,
                )
            }
        }
    }
}

// Review step of a scan: the scanned cards, the result line, the add button and the
// project picker sheet.
@Composable
fun ScanStepReview(
    items: List<ScanItem>,
    onName: (Int, String) -> Unit,
    onRemove: (Int) -> Unit,
    tag: String, onTag: (String) -> Unit,
    project: String?, projects: List<String>, onProject: (String?) -> Unit,
    adding: Boolean, result: String?, onAdd: () -> Unit
) {
    // Controls whether the project sheet is shown. The footer section receives it to open the
    // sheet, and the sheet's dismiss closes it.
    val pickProject = remember { mutableStateOf(false) }
    // Addable rows are counted once and everything else counts as flagged: with 10 rows of which 7
    // are addable, the button reads "Add 7 to Call now" and the summary gets 3 flagged.
    val ready = items.count { it.addable }
    val flagged = items.size - ready
    Column(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = Space.l, vertical = Space.s)) {
            // The summary, the rows, and the batch's tag and project.
            scanStepReviewItems(items, ready, flagged, onName, onRemove, project, tag, onTag, pickProject)
        }

        Column(
            Modifier
                .fillMaxWidth()
                .background(AppColors.canvas)
                .padding(horizontal = Space.l, vertical = Space.m)
        ) {
            // The view model's result text is shown in red above the button whenever it is set.
            if (result != null) {
                Text(
                    result,
                    color = IosColors.red,
                    style = AppType.footnote,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(Space.s))
            }
            // The button is disabled while an add is in flight, so a second tap can't send the
            // same batch twice. It is also disabled when no row is addable.
            PrimaryButton(
                if (adding) "Adding…" else "Add $ready to Call now",
                modifier = Modifier.fillMaxWidth(),
                icon = Icons.Filled.Call,
                enabled = ready > 0 && !adding,
                onClick = onAdd
            )
            Spacer(Modifier.height(Space.s))
            Text(
                "Then tap Start calling on Leads to dial them one after another.",
                style = AppType.footnote, color = AppColors.textSecondary,
                modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center
            )
        }
    }

    // "No project" always comes first and clears the choice. Each suggestion after it sets the
    // project to that exact trimmed name.
    if (pickProject.value) {
        IosActionSheet(
            actions = listOf(SheetAction("No project") { onProject(null) }) +
                projects.map { p -> SheetAction(p) { onProject(p) } },
            onDismiss = { pickProject.value = false },
            title = "Project"
        )
    }
}

// First step of the scan flow: pick where the list comes from.
@Composable
fun ScanStepSource(
    selected: ScanSource, onSelect: (ScanSource) -> Unit,
    error: String?, onContinue: () -> Unit,
) {
    Column(Modifier.fillMaxSize().padding(horizontal = Space.l)) {
        Spacer(Modifier.height(Space.s))
        Text("Where is the list?", color = AppColors.textPrimary, style = AppType.title2)
        Spacer(Modifier.height(Space.s))
        Text(
            "Free. Read on your phone, nothing is uploaded.",
            color = AppColors.textSecondary, style = AppType.subhead,
        )
        Spacer(Modifier.height(Space.xxl))
        // There is one card per source, each with a fixed subtitle, and label supplies the title.
        // Tapping a card only selects it; nothing launches until Continue.
        listOf(
            Triple(ScanSource.Camera, Icons.Outlined.CameraAlt, "Paper list, register, whiteboard"),
            Triple(ScanSource.Photo, Icons.Outlined.Image, "Screenshot or gallery image"),
            Triple(ScanSource.Paste, Icons.Outlined.ContentPaste, "WhatsApp or Excel list"),
        ).forEach { (s, icon, sub) ->
            SourceCard(label(s), sub, icon, s == selected) { onSelect(s) }
            Spacer(Modifier.height(Space.l))
        }
        // Launch failures from start land here, for example a denied camera permission or a photo
        // picker that couldn't open.
        if (error != null) {
            Text(error, color = IosColors.red, style = AppType.footnote)
        }
        Spacer(Modifier.weight(1f))
        // Continue is always enabled because a source is always selected, starting from the saved
        // default of Camera.
        PrimaryButton(
            "Continue", modifier = Modifier.fillMaxWidth().padding(bottom = Space.l),
            onClick = onContinue,
        )
    }
}

/**
 * The default is read at call time, so 5 March gives "Scanned list · 5 Mar". Locale.ENGLISH keeps
 * the month abbreviation the same whatever the device language.
 */
fun defaultScanTag(today: LocalDate = LocalDate.now()): String =
    "Scanned list \u00b7 ${today.format(DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH))}"

/** Turns parsed rows into scan items; valid rows whose phone key is
 *  already in the CRM are marked "mine". */
fun toScanItems(rows: List<ScanListParser.Row>, crmKeys: Set<String>): List<ScanItem> =
    rows.mapIndexed { i, r ->
        ScanItem(
            i, r.name.orEmpty(), r.phone, r.valid,
            r.duplicate,
            if (r.valid && ScanListParser.key(r.phone) in crmKeys) "mine" else null,
        )
    }

/**
 * Flags each valid row whose phone is already known — by [ScanListParser.key].
 * [known] maps phone-key → the state to set on the row; invalid rows and rows
 * whose phone has no key are left alone.
 */
fun withKnown(items: List<ScanItem>, known: Map<String, String>): List<ScanItem> =
        items.map { row ->
                val existing = if (row.valid) ScanListParser.key(row.phone)?.let { known[it] } else null
                // copy changes only the known state, so a row whose key isn't in the map keeps the
                // state it already had, including a local "mine".
                if (existing != null) row.copy(known = existing) else row
        }

/**
 * The list is laid out as one summary item, one item per scanned row, then a footer with the tag
 * and project controls.
 */
private fun LazyListScope.scanStepReviewItems(
    items: List<ScanItem>,
    ready: Int,
    flagged: Int,
    onName: (Int, String) -> Unit,
    onRemove: (Int) -> Unit,
    project: String?,
    tag: String,
    onTag: (String) -> Unit,
    pickProject: MutableState<Boolean>,
) {
    item { scanStepReviewSummary(items, ready, flagged) }

    // Keys pair the phone with the index, so the same number listed twice still gets distinct
    // keys. Removing a row shifts the index of every later row, and with it their keys.
    itemsIndexed(items, key = { i, row -> "${row.phone}-$i" }) { i, item ->
        scanStepReviewRow(i, item, onName, onRemove)
    }

    item { scanStepReviewFooter(project, tag, onTag, pickProject) }
}

/**
 * Hands the summary off to ScanStepReviewSummary and applies the result to this item scope.
 */
@Composable
private fun LazyItemScope.scanStepReviewSummary(items: List<ScanItem>, ready: Int, flagged: Int) =
    ScanStepReviewSummary(items, ready, flagged)(this)

/**
 * ScanRow takes per-row callbacks. ScanStepReviewRename and ScanStepReviewRemove build them from
 * the id-based list callbacks and this item.
 */
@Composable
private fun scanStepReviewRow(i: Int, item: ScanItem, onName: (Int, String) -> Unit, onRemove: (Int) -> Unit) =
    ScanRow(item, ScanStepReviewRename(onName, item), ScanStepReviewRemove(onRemove, item))

/**
 * The tag field and the project chooser live in ScanTagSection, which gets the sheet flag so it
 * can open the picker.
 */
@Composable
private fun LazyItemScope.scanStepReviewFooter(project: String?, tag: String, onTag: (String) -> Unit, pickProject: MutableState<Boolean>) =
    ScanTagSection(project, tag, onTag, pickProject)

/** Replaces the review list with [rows], flagging the ones the company already holds. */
private fun applyRows(
    items: SnapshotStateList<ScanItem>,
    crmKeys: HashSet<String>,
    scope: CoroutineScope,
    found: MutableState<Int?>,
    companyChecked: MutableState<Boolean?>,
    checkRun: MutableState<Int>,
    vm: MainViewModel,
    rows: List<ScanListParser.Row>,
) {
    // The list is emptied and refilled rather than replaced, because ScanListScreen and the review
    // step hold this same state list.
    items.clear()
    items.addAll(toScanItems(rows, crmKeys))
    // The count includes every row: 12 parsed rows with 2 invalid still report "12 numbers found".
    found.value = rows.size
    // Unknown until the company check for this list finishes.
    companyChecked.value = null
    // The new run number is captured before the suspend call, so it can be compared with the
    // counter once the answer arrives.
    val run = ++checkRun.value
    // Only valid rows are checked, rows without a key are dropped, and repeated numbers are sent
    // once: two rows with the same number give one key.
    val keys = items
        .filter { it.valid }
        .mapNotNull { ScanListParser.key(it.phone) }
        .distinct()
    // Runs on the screen's composition scope, so leaving the screen cancels a pending check.
    scope.launch {
        val known = vm.scanKnownPhones(keys)
        // A newer list may have been read while this one was being checked.
        if (run != checkRun.value) return@launch
        if (known != null) {
            // The merge starts from the list as it stands after the wait, so renames and removals
            // made during the check are kept.
            val marked = withKnown(items.toList(), known)
            items.clear()
            items.addAll(marked)
        }
        // Set on every current run, whether or not the check answered, so the checklist never
        // stays in progress.
        companyChecked.value = known != null
    }
}


/**
 * The photo screen draws a Compose ImageBitmap, so the decoded Android Bitmap is wrapped before it
 * is stored.
 */
private fun showPhoto(photo: MutableState<ImageBitmap?>, bmp: Bitmap) {
        photo.value = bmp.asImageBitmap()
}

/**
 * Reads a phone list from a photo and turns it into the review list — whether the
 * image came from the camera or the gallery. Also sets the boxes of what was found
 * over the photo.
 */
private fun readUri(
    scope: CoroutineScope,
    step: MutableState<Int>,
    reading: MutableState<Boolean>,
    readError: MutableState<String?>,
    found: MutableState<Int?>,
    photo: MutableState<ImageBitmap?>,
    boxes: MutableState<List<ScanBox>>,
    ctx: Context,
    items: SnapshotStateList<ScanItem>,
    crmKeys: HashSet<String>,
    companyChecked: MutableState<Boolean?>,
    checkRun: MutableState<Int>,
    vm: MainViewModel,
    uri: Uri,
) {
    // The UI moves to step two and clears the last read's results before the async work starts, so
    // the read screen shows progress and no stale photo or boxes.
    step.value = 2
    reading.value = true
    readError.value = null
    found.value = null
    photo.value = null
    boxes.value = emptyList()

    scope.launch {
        // Any exception from the read becomes an onFailure call, so a failed read never leaves
        // reading stuck at true.
        runCatching { ScanOcr.read(ctx, uri) }
            .onSuccess { result ->
                val rows = ScanListParser.parseLines(result.rows)
                // Show the photo even if no rows were read.
                showPhoto(photo, result.bitmap)
                // Boxes are grouped by the row's line index in the photo; a line's
                // boxes count as valid if any of its rows is valid.
                boxes.value = rows
                    .groupBy { it.line }
                    .flatMap { (line, group) ->
                        (result.numberBoxes.getOrElse(line) { emptyList() }).map { b ->
                            ScanBox(
                                b.left.toFloat() / result.bitmap.width,
                                b.top.toFloat() / result.bitmap.height,
                                b.width().toFloat() / result.bitmap.width,
                                b.height().toFloat() / result.bitmap.height,
                                valid = group.any { it.valid },
                            )
                        }
                    }
                // The rows go to applyRows even when there are none, so found becomes 0 and the
                // button reads "No numbers found".
                applyRows(
                    items, crmKeys, scope, found, companyChecked, checkRun, vm, rows
                )
                // The error is set only after the rows are applied, so the photo and the empty
                // count stay on screen next to the message.
                if (rows.isEmpty()) {
                    readError.value = "Text was read, but no phone numbers were found. " +
                        "Make sure the number column is in the photo."
                }
            }
            .onFailure { e ->
                // A NoText failure still carries the photo, so show it.
                if (e is ScanOcr.NoText) showPhoto(photo, e.bitmap)
                // The exception's own message is preferred, and the generic text is used only when
                // it has none.
                readError.value = e.message ?: "Couldn't read that photo. Please try again."
            }
        // Reading is cleared after success and failure alike. The flow stays on step two either
        // way, so the result can be reviewed or retried.
        reading.value = false
    }
}

/** Called by the camera when it finishes — [ok] says whether a photo was taken. */
private fun onCameraResult(
    cameraUri: MutableState<Uri?>,
    scope: CoroutineScope,
    step: MutableState<Int>,
    reading: MutableState<Boolean>,
    readError: MutableState<String?>,
    found: MutableState<Int?>,
    photo: MutableState<ImageBitmap?>,
    boxes: MutableState<List<ScanBox>>,
    ctx: Context,
    items: SnapshotStateList<ScanItem>,
    crmKeys: HashSet<String>,
    companyChecked: MutableState<Boolean?>,
    checkRun: MutableState<Int>,
    vm: MainViewModel,
    ok: Boolean,
) {
    // The Uri comes from saved state because it was set in openCamera before the camera activity
    // opened.
    val u = cameraUri.value
    when {
        // Only a completed capture with a known target Uri is read. The other two branches leave
        // the step unchanged and show a message.
        ok && u != null ->
            readUri(
                scope, step, reading, readError, found, photo, boxes, ctx,
                items, crmKeys, companyChecked, checkRun, vm, u,
            )
        // The capture didn't complete, so there's no photo to show or read.
        u != null ->
            readError.value = "No photo was taken. Tap Continue to try again."
        else ->
            readError.value = "The camera closed before the photo was saved. Please try again."
    }
}

/** Called by the gallery picker — null means the user backed out. */
private fun onGalleryResult(
    scope: CoroutineScope,
    step: MutableState<Int>,
    reading: MutableState<Boolean>,
    readError: MutableState<String?>,
    found: MutableState<Int?>,
    photo: MutableState<ImageBitmap?>,
    boxes: MutableState<List<ScanBox>>,
    ctx: Context,
    items: SnapshotStateList<ScanItem>,
    crmKeys: HashSet<String>,
    companyChecked: MutableState<Boolean?>,
    checkRun: MutableState<Int>,
    vm: MainViewModel,
    uri: Uri?,
) {
    // A cancelled pick leaves every state untouched, so the user stays on the current step.
    uri ?: return
    readUri(
        scope, step, reading, readError, found, photo, boxes, ctx,
        items, crmKeys, companyChecked, checkRun, vm, uri,
    )
}

private fun openCamera(
  ctx: Context,
  takePicture: ManagedActivityResultLauncher<Uri, Boolean>,
  readErrorState: MutableState<String?>,
  cameraUriState: MutableState<Uri?>,
) {
  // Clearing first means a message from an earlier attempt doesn't survive a successful launch.
  setReadError(readErrorState, null)
  // Captures go to a scans folder under the app cache. mkdirs is harmless when the folder already
  // exists.
  val dir = File(ctx.cacheDir, "scans").apply { mkdirs() }
  // The millisecond timestamp gives each capture its own file, so a retry never reads an older
  // photo.
  val f = File(dir, "scan_${System.currentTimeMillis()}.jpg")
  // FileProvider throws unless a provider with this package-based authority covers the cache path,
  // which is how the camera app is given a writable content Uri.
  val u = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", f)
  // The Uri is stored before launch because the result callback only receives a success flag.
  setCameraUri(cameraUriState, u)
  // A failed launch is turned into a message on the source step instead of an exception.
  try {
    takePicture.launch(u)
  } catch (e: ActivityNotFoundException) {
    setReadError(readErrorState, "No camera app found. Try Photo.")
  } catch (e: SecurityException) {
    setReadError(
      readErrorState,
      "Allow camera access to scan a list. Or try Photo.",
    )
  }
}

private fun cameraPermissionResult(
  ctx: Context,
  takePicture: ManagedActivityResultLauncher<Uri, Boolean>,
  readErrorState: MutableState<String?>,
  cameraUriState: MutableState<Uri?>,
  ok: Boolean,
) {
  // Whether permission was just granted or refused decides between opening the camera and showing
  // the same permission message openCamera uses.
  if (ok) openCamera(ctx, takePicture, readErrorState, cameraUriState)
  else setReadError(readErrorState, "Allow camera access to scan a list. Or try Photo.")
}

private fun start(
  ctx: Context,
  cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
  sourceState: MutableState<ScanSource>,
  takePicture: ManagedActivityResultLauncher<Uri, Boolean>,
  readErrorState: MutableState<String?>,
  cameraUriState: MutableState<Uri?>,
  pickPhoto: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
  stepState: MutableState<Int>,
  foundState: MutableState<Int?>,
  photoState: MutableState<ImageBitmap?>,
  boxesState: MutableState<List<ScanBox>>,
) {
  // Camera skips the permission prompt when access is already granted, and Photo opens the
  // image-only picker. Both read later through their launcher callbacks. Paste needs no launcher
  // and moves on at once.
  when (getSource(sourceState)) {
    ScanSource.Camera -> {
      if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED
      ) openCamera(ctx, takePicture, readErrorState, cameraUriState)
      else cameraPermission.launch(Manifest.permission.CAMERA)
    }
    ScanSource.Photo ->
      runCatching {
          pickPhoto.launch(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
          )
        }
        .onFailure {
          setReadError(readErrorState, "Couldn't open your photos.")
        }
    // Paste clears the count and photo state but keeps pasteText, so text pasted earlier is still
    // there and Find numbers shows again.
    ScanSource.Paste -> {
      setStep(stepState, 2)
      setFound(foundState, null)
      setPhoto(photoState, null)
      setBoxes(boxesState, emptyList())
    }
  }
}

/**
 * Step one hands the close to the view model. Any later step just moves back one, keeping the
 * items and pasted text.
 */
private fun back(vm: MainViewModel, stepState: MutableState<Int>) {
  if (getStep(stepState) == 1) vm.closeScanList()
  else setStep(stepState, getStep(stepState) - 1)
}

private fun selectSource(sourceState: MutableState<ScanSource>, source: ScanSource) {
  setSource(sourceState, source)
}

private fun pasteTextChanged(pasteTextState: MutableState<String>, text: String) {
  setPasteText(pasteTextState, text)
}

/**
 * The source is switched to Photo so the read step uses the photo layout and a later Try again
 * reopens the picker instead of the camera.
 */
private fun openPhotoPicker(
  boxScope: BoxScope,
  readErrorState: MutableState<String?>,
  sourceState: MutableState<ScanSource>,
  pickPhoto: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
) {
  setReadError(readErrorState, null)
  setSource(sourceState, ScanSource.Photo)
  runCatching {
      pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }
    .onFailure {
      setReadError(readErrorState, "Couldn't open your photos.")
    }
}

/**
 * Rows are found by id, not position, because removals shift positions. An id that is no longer
 * present changes nothing.
 */
private fun renameItem(items: SnapshotStateList<ScanItem>, id: Int, name: String) {
  val i = items.indexOfFirst { it.id == id }
  if (i >= 0) items[i] = items[i].copy(name = name)
}

/**
 * Every row with that id is removed. Ids come from the parse index, so they are unique within one
 * list.
 */
private fun removeItem(items: SnapshotStateList<ScanItem>, id: Int) {
  items.removeAll { it.id == id }
}

private fun tagChanged(tagState: MutableState<String>, tag: String) {
  setTag(tagState, tag)
}

private fun projectChanged(projectState: MutableState<String?>, project: String?) {
  setProject(projectState, project)
}

/**
 * The tag and project are read when Add is tapped. Only addable rows are sent, as name and phone
 * pairs.
 */
private fun addScanned(
  vm: MainViewModel,
  items: SnapshotStateList<ScanItem>,
  tagState: MutableState<String>,
  projectState: MutableState<String?>,
) {
  val candidates = items.filter { it.addable }.map { it.name to it.phone }
  // The callback receives the phone keys the view model skipped. Those rows are marked as held by
  // the company, so a second tap won't send them again.
  vm.addScannedLeads(candidates, getTag(tagState), getProject(projectState)) { skipped ->
    // Flag the addable rows whose phone key the view model skipped.
    val tagged = items.map {
      if (it.addable && ScanListParser.key(it.phone) in skipped)
        it.copy(known = "company")
      else it
    }
    items.clear()
    items.addAll(tagged)
  }
}

/**
 * These are the titles shown on the source cards. The when covers every ScanSource value, so
 * adding a source forces a label here.
 */
private fun label(source: ScanSource): String =
  when (source) {
    ScanSource.Camera -> "Camera"
    ScanSource.Photo -> "Photo"
    ScanSource.Paste -> "Paste text"
  }

/**
 * Valid boxes are blue and others grey, each drawn as a 22% tinted fill and then a 4px outline,
 * padded 4px per side. On a 300×400 canvas, x 0.1, y 0.1, w 0.4, h 0.05 gives top-left (26, 36)
 * and size 128×28.
 */
private fun drawBoxes(boxes: List<ScanBox>, drawScope: DrawScope) {
  boxes.forEach { b ->
    val color = if (b.valid) IosColors.blue else IosColors.gray2
    // Box coordinates are fractions of the canvas, padded by 4px on each side.
    val topLeft =
      Offset(
        b.x * drawScope.size.width - 4f,
        b.y * drawScope.size.height - 4f,
      )
    val boxSize =
      Size(
        b.w * drawScope.size.width + 8f,
        b.h * drawScope.size.height + 8f,
      )
    drawScope.drawRoundRect(
      color = color.copy(alpha = 0.22f),
      topLeft = topLeft,
      size = boxSize,
      cornerRadius = CornerRadius(8f, 8f),
    )
    drawScope.drawRoundRect(
      color = color,
      topLeft = topLeft,
      size = boxSize,
      cornerRadius = CornerRadius(8f, 8f),
      style = Stroke(width = 4f),
    )
  }
}

/**
 * Keys a row by its id alone, which stays stable when rows before it are removed.
 */
private fun itemKey(index: Int, item: ScanItem): Any = item.id

/**
 * Names are cut to their first 40 characters before being passed on, so a 50-character paste keeps
 * only 40.
 */
private fun onNameChanged(onName: (String) -> Unit, name: String) { onName(name.take(40)) }
