package com.galsavel.app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DocumentScanner
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.galsavel.app.data.ScanListParser
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.GhostButton
import com.galsavel.app.ui.design.IosNavBar
import com.galsavel.app.ui.design.Mono
import com.galsavel.app.ui.design.PrimaryButton
import com.galsavel.app.ui.design.ScreenTitle
import com.galsavel.app.ui.design.SecondaryButton
import java.io.File
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * One detected region on the scanned image. x, y, w and h are applied directly as dp inside the
 * preview box, so they must already be in that box's coordinate space.
 */
data class ScanBox(
    val x: Float,
    val y: Float,
    val w: Float,
    val h: Float,
    val number: String,
    val label: String,
)

/**
 * Three-step flow: 1 source, 2 read, 3 review. Step, source and cameraUri survive recreation
 * through rememberSaveable, but the photo, boxes and review rows are held only in memory.
 */
@Composable
fun ScanListScreen(vm: MainViewModel) {
    val app by vm.state.collectAsState()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    /**
     * Values above 2 all show the review step.
     */
    var step by rememberSaveable { mutableStateOf(1) }
    var source by rememberSaveable { mutableStateOf(ScanSource.Camera) }
    var reading by remember { mutableStateOf(false) }
    var readError by remember { mutableStateOf<String?>(null) }
    var photo by remember { mutableStateOf<ImageBitmap?>(null) }
    var boxes by remember { mutableStateOf<List<ScanBox>>(emptyList()) }
    var pasteText by remember { mutableStateOf("") }
    var found by remember { mutableStateOf<Int?>(null) }
    val items = remember { mutableStateListOf<ScanListParser.Row>() }
    var tag by remember { mutableStateOf(defaultScanTag()) }
    var project by remember { mutableStateOf<String?>(null) }
    /**
     * Kept across recreation because the camera app can cause this screen to be recreated before
     * its result arrives, and the TakePicture callback reads the URI from here.
     */
    var cameraUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    // phone keys of leads already in the CRM
    val crmKeys = remember(app.leads) {
        // Leads whose phone yields no key are left out, so they never mark a scanned row as
        // existing.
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
    /**
     * Null means the company check has not finished for the current rows.
     */
    var companyChecked by remember { mutableStateOf<Boolean?>(null) }
    /**
     * Generation counter for company checks. applyRows bumps it on every read, so a slower, older
     * check cannot overwrite the result of a newer one.
     */
    var checkRun by remember { mutableStateOf(0) }

    // Fills the review list from parsed rows and starts a fresh company check.
    fun applyRows(rows: List<ScanListParser.Row>) {
        // The list is replaced, not appended, so rows from an earlier read never mix with the new
        // ones.
        items.clear()
        items.addAll(rows)
        // Set even when rows is empty, so a read that finds nothing still shows a count of 0.
        found = rows.size
        companyChecked = null
        checkRun += 1
        // Capture the generation this check belongs to, so only the newest check can set
        // companyChecked.
        val run = checkRun
        scope.launch {
            // Only rows not already in the CRM are checked. A row whose phone gives no key is
            // always sent, since crmKeys never holds null.
            val checked = vm.checkCompanies(rows.filter { ScanListParser.key(it.phone) !in crmKeys })
            // a newer read may have replaced these rows meanwhile
            if (run == checkRun) companyChecked = checked
        }
    }

    /**
     * Clears the previous photo, boxes and count before the async read, so step 2 never shows an
     * old result beside a new image.
     */
    fun readImage(uri: Uri) {
        step = 2
        reading = true
        readError = null
        found = null
        photo = null
        boxes = emptyList()
        scope.launch {
            try {
                val result = ScanListReader.read(ctx, uri)
                photo = result.photo
                boxes = result.boxes
                applyRows(result.rows)
            } catch (e: Exception) {
                // Fallback for exceptions that carry no message.
                readError = e.message ?: "Couldn't read the image."
            } finally {
                // Runs after both success and failure, so the progress row never stays on.
                reading = false
            }
        }
    }

    /**
     * TakePicture reports only success, so the image location comes from the saved cameraUri.
     */
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val uri = cameraUri
        if (ok && uri != null) readImage(uri)
    }
    /**
     * The picker returns null when the user cancels; nothing is read then.
     */
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) readImage(uri)
    }

    fun openCamera() {
        try {
            // The name is fixed, so each new photo overwrites the previous one in the cache.
            val file = File(ctx.cacheDir, "scan_list.jpg")
            // The authority must match a FileProvider declared as "<packageName>.fileprovider"
            // whose paths cover the cache directory. Otherwise getUriForFile throws and the
            // message lands in readError.
            val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
            cameraUri = uri
            takePicture.launch(uri)
        } catch (e: Exception) {
            readError = e.message
        }
    }

    /**
     * When permission is refused, the user stays on step 1 and the message is shown there.
     */
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            openCamera()
        } else {
            readError = "Camera permission is needed to take a photo."
        }
    }

    /**
     * At step 1, back leaves the screen through the view model; later steps go back one step.
     */
    fun back() {
        if (step > 1) step -= 1 else vm.back()
    }

    /**
     * Clears the last read's count and preview so step 2 starts blank. The review rows stay until
     * the next applyRows.
     */
    fun start() {
        found = null
        photo = null
        boxes = emptyList()
        when (source) {
            ScanSource.Paste -> step = 2
            ScanSource.Camera -> pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            else -> if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                openCamera()
            } else {
                cameraPermission.launch(Manifest.permission.CAMERA)
            }
        }
    }

    /**
     * System back follows the same step logic as the nav bar button.
     */
    BackHandler { back() }

    Column(
        Modifier.fillMaxSize().background(AppColors.canvas).statusBarsPadding().navigationBarsPadding(),
    ) {
        IosNavBar("Scan list", true, backLabel = if (step == 1) "Cancel" else "Back", onBack = { back() })
        ScanProgress(step)
        Box(Modifier.weight(1f)) {
            when (step) {
                1 -> ScanStepSource(source, { source = it }, readError, { start() })
                2 -> ScanStepRead(
                    source == ScanSource.Paste,
                    photo,
                    boxes,
                    reading,
                    readError,
                    pasteText,
                    { pasteText = it },
                    found,
                    companyChecked,
                    { applyRows(ScanListParser.parse(pasteText)) },
                    { step = 3 },
                    {
                        // Clears the error before retrying, so an old message does not show over a
                        // new read.
                        readError = null
                        start()
                    },
                    {
                        // Clears the error before a new pick, so an old message does not show over
                        // the next read.
                        readError = null
                        pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                )
                else -> ScanStepReview(
                    items,
                    { i, name -> items[i] = items[i].copy(name = name) },
                    { i -> items.removeAt(i) },
                    tag,
                    { tag = it },
                    project,
                    projects,
                    { project = it },
                    app.addingLead,
                    app.scanResult,
                    { vm.addScannedLeads(items.toList(), tag, project) },
                )
            }
        }
    }
}

// scan steps: 1 source · 2 read · 3 review. Each has under-progress title + subtitle.
@Composable
private fun ScanProgress(step: Int) {
    // One bar per step, filled up to and including the current one. For example, step 2 fills bars
    // 1 and 2 and leaves bar 3 grey.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        listOf(1, 2, 3).forEach { n ->
            Box(
                Modifier.weight(1f).height(4.dp).clip(RoundedCornerShape(2.dp))
                    .background(if (n <= step) AppColors.blue else AppColors.paperDeep),
            )
        }
    }
}

@Composable
private fun ScanStepSource(
    source: ScanSource,
    onSource: (ScanSource) -> Unit,
    readError: String?,
    onStart: () -> Unit,
) {
    ScreenTitle(
        "Step 1 of 3", "Get the list",
        "A Tradie list can be read two ways, both on-device. Pick the one that suits the screenshot you have.",
    )
    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ScanSourceOption(source == ScanSource.Camera, "Choose a photo or screenshot",
            Icons.Outlined.PhotoCamera, "Pick a screenshot of the list, or photograph it. We'll read the phone numbers locally.") { onSource(ScanSource.Camera) }
        ScanSourceOption(source == ScanSource.Paste, "Paste the list text",
            Icons.Outlined.EditNote, "If you have the list as plain text, paste it and we'll parse it. Fastest of all.") { onSource(ScanSource.Paste) }
    }
    Box(
        Modifier.fillMaxWidth().padding(16.dp).clip(RoundedCornerShape(12.dp))
            .border(1.dp, AppColors.hairline, RoundedCornerShape(12.dp)).padding(12.dp),
    ) {
        Text(
            "Near you and Industry aren't read from an image — their data lives in Tradie's app database, which Android blocks. To bring them in, export from Tradie and import that file in Import list. (Move from the menu.)",
            fontSize = 12.sp, color = AppColors.inkSoft,
        )
    }
    if (readError != null) {
        Row(
            Modifier.padding(horizontal = 16.dp).fillMaxWidth().clip(RoundedCornerShape(10.dp))
                .background(AppColors.marker, RoundedCornerShape(10.dp)).padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) { Mono("!", color = AppColors.red); Text(readError, fontSize = 12.sp, color = AppColors.amber) }
    }
    Row(Modifier.padding(16.dp)) {
        PrimaryButton("Read the list", onStart, icon = Icons.Outlined.DocumentScanner)
    }
}

@Composable
private fun ScanSourceOption(
    selected: Boolean,
    title: String,
    icon: ImageVector,
    desc: String,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(AppRadius.card)
    Surface(
        onClick = onClick,
        shape = shape,
        color = AppColors.surface,
        border = BorderStroke(1.dp, if (selected) AppColors.blue else AppColors.hairline),
        modifier = Modifier
            .fillMaxWidth()
            .then(if (selected) Modifier.shadow(3.dp, shape, ambientColor = AppColors.ink.copy(alpha = 0.08f)) else Modifier),
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(36.dp).clip(RoundedCornerShape(8.dp))
                    .background(if (selected) AppColors.blueSoft else AppColors.paperDeep),
                contentAlignment = Alignment.Center,
            ) { Icon(icon, null, tint = if (selected) AppColors.blue else AppColors.inkMute, modifier = Modifier.size(20.dp)) }
            Column(Modifier.weight(1f).padding(start = 10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(title, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = AppColors.ink)
                Text(desc, fontSize = 10.sp, lineHeight = 13.sp, color = AppColors.inkMute)
            }
            S360Radio(selected, Modifier.padding(start = 10.dp))
        }
    }
}

@Composable
private fun ScanStepRead(
    fromPaste: Boolean,
    photo: ImageBitmap?,
    boxes: List<ScanBox>,
    reading: Boolean,
    readError: String?,
    pasteText: String,
    onPasteText: (String) -> Unit,
    rowCount: Int?,
    companyChecked: Boolean?,
    onContinue: () -> Unit,
    onBack: () -> Unit,
    onChooseAnother: () -> Unit,
    pick: () -> Unit,
) {
    ScreenTitle(
        "Step 2 of 3", if (fromPaste) "Paste the list text" else "Reading the list…",
        if (fromPaste) "Paste the list in the box below. We'll parse it on-device — then you'll review every row before anything is added."
        else "We'll read each name and number on-device. Check them in the next step before anything is added.",
    )
    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (fromPaste) {
            TextField(
                value = pasteText, onValueChange = onPasteText, modifier = Modifier.fillMaxWidth().height(160.dp),
                placeholder = { Text("Name   0412 345 678\nJ. Doe   0400 111 222", fontSize = 12.sp) },
                minLines = 5, textStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 12.sp),
            )
        } else {
            Box(
                Modifier.fillMaxWidth().height(260.dp).clip(RoundedCornerShape(10.dp))
                    .background(AppColors.paperDeep, RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // Outlines appear only once a photo is loaded; before that a placeholder icon is
                // shown.
                if (photo != null) {
                    Image(photo, null, contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize())
                    // Drawn after the image so the outlines sit on top. Each box is offset from
                    // the preview's top-left corner.
                    boxes.forEach { b ->
                        Box(
                            Modifier.absoluteOffset(b.x.dp, b.y.dp).size(b.w.dp, b.h.dp)
                                .border(2.dp, AppColors.blue, RoundedCornerShape(4.dp)),
                        )
                    }
                } else {
                    Icon(Icons.Outlined.PhotoCamera, null, tint = AppColors.inkMute, modifier = Modifier.size(36.dp))
                }
            }
        }

        if (reading) {
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(AppColors.blueTint, RoundedCornerShape(10.dp)).padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically,
            ) { CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp); Text(if (fromPaste) "Parsing the list…" else "Extracting text on-device…", fontSize = 12.sp, color = AppColors.blue) }
        } else if (rowCount != null) {
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(AppColors.blueTint, RoundedCornerShape(10.dp)).padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) { Icon(Icons.Outlined.DocumentScanner, null, tint = AppColors.blue, modifier = Modifier.size(14.dp)); Text("Found $rowCount numbers · $companyChecked checked by @company", fontSize = 12.sp, color = AppColors.blue) }
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Mono("Read from", size = 9.sp, color = AppColors.inkMute)
                // Maps known source codes to readable text. Any other value is shown unchanged.
                fun label(s: String) = if (fromPaste) {
                    when (s) { "tradie_paste" -> "pasted text"; "rule", "parse_failed" -> "plain text (15-digit phones)"; else -> s }
                } else {
                    when (s) { "tradie_database" -> "Tradie database export"; "screenshot", "ocr" -> "screenshot (on-device OCR)"; "rule", "parse_failed" -> "GPS coordinates (15-digit phones)"; else -> s }
                }
                Box(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(AppColors.paperDeep, RoundedCornerShape(8.dp)).padding(10.dp),
                ) { Text("Read from, plain: ${label(readError ?: "")}", fontFamily = FontFamily.Monospace, fontSize = 11.sp, color = AppColors.ink) }

                if (readError != null) {
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(AppColors.redTint, RoundedCornerShape(10.dp)).padding(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top,
                    ) { Mono("!", color = AppColors.red); Column { Text("Couldn't read numbers from the image", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = AppColors.red); Text(readError, fontSize = 11.sp, lineHeight = 15.sp, color = AppColors.inkSoft) } }
                }
                Mono("importable rows with a valid mobile: $rowCount", size = 10.sp, color = AppColors.inkMute)
            }
        }
    }
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Disabled until a count exists, and the click is guarded too, so it does nothing before a
        // read finishes.
        PrimaryButton("Review ${rowCount ?: "—"} numbers", { if (rowCount != null) onContinue() }, enabled = rowCount != null)
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (fromPaste) {
                // In paste mode the Parse button shows only until a count exists.
                if (rowCount == null) SecondaryButton(if (reading) "Reading…" else "Parse", onContinue, enabled = !reading, modifier = Modifier.padding(horizontal = 16.dp))
            } else if (rowCount == null) SecondaryButton(if (reading) "Reading…" else "Pick screenshot and read", pick, enabled = !reading, icon = Icons.Outlined.PhotoCamera, modifier = Modifier.padding(horizontal = 16.dp))
            else SecondaryButton(if (fromPaste) "Try another paste" else "Choose another screenshot", onChooseAnother, icon = Icons.Outlined.PhotoCamera, modifier = Modifier.padding(horizontal = 16.dp))
            // Wrapped in a Row so the ghost button keeps its own width instead of stretching
            // across the column.
            Row { GhostButton("Back", onBack, Modifier.padding(horizontal = 16.dp)) }
        }
    }
}
