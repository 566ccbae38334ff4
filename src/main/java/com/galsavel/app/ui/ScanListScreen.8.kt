package com.galsavel.app.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.galsavel.app.data.ScanListParser
import com.galsavel.app.ui.design.IosColors
import java.io.File

private fun openCamera(
  ctx: Context,
  takePicture: ManagedActivityResultLauncher<Uri, Boolean>,
  readErrorState: MutableState<String?>,
  cameraUriState: MutableState<Uri?>,
) {
  setReadError(readErrorState, null)
  val dir = File(ctx.cacheDir, "scans").apply { mkdirs() }
  // A millisecond timestamp gives each capture its own file instead of overwriting the previous
  // shot.
  val f = File(dir, "scan_${System.currentTimeMillis()}.jpg")
  // The authority must match a FileProvider declared for this package, or getUriForFile throws.
  // The camera app writes the shot through this content URI.
  val u = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", f)
  // The URI is stored before launching so the capture result can find the file. It stays set even
  // if the launch fails.
  setCameraUri(cameraUriState, u)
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
  when (getSource(sourceState)) {
    ScanSource.Camera -> {
      // Without the permission, only the request is launched. Its result arrives in
      // cameraPermissionResult, which opens the camera only when access was granted.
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
    // Pasting needs no image, so this jumps straight to step 2 and clears the count, photo and
    // boxes left from an earlier scan.
    ScanSource.Paste -> {
      setStep(stepState, 2)
      setFound(foundState, null)
      setPhoto(photoState, null)
      setBoxes(boxesState, emptyList())
    }
  }
}

private fun back(vm: MainViewModel, stepState: MutableState<Int>) {
  // Step 1 is the first step, so going back from it closes the screen instead of moving to step 0.
  if (getStep(stepState) == 1) vm.closeScanList()
  else setStep(stepState, getStep(stepState) - 1)
}

private fun selectSource(sourceState: MutableState<ScanSource>, source: ScanSource) {
  setSource(sourceState, source)
}

private fun pasteTextChanged(pasteTextState: MutableState<String>, text: String) {
  setPasteText(pasteTextState, text)
}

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

private fun renameItem(items: SnapshotStateList<ScanItem>, id: Int, name: String) {
  val i = items.indexOfFirst { it.id == id }
  // An unknown id leaves the list unchanged.
  if (i >= 0) items[i] = items[i].copy(name = name)
}

private fun removeItem(items: SnapshotStateList<ScanItem>, id: Int) {
  items.removeAll { it.id == id }
}

private fun tagChanged(tagState: MutableState<String>, tag: String) {
  setTag(tagState, tag)
}

private fun projectChanged(projectState: MutableState<String?>, project: String?) {
  setProject(projectState, project)
}

private fun addScanned(
  vm: MainViewModel,
  items: SnapshotStateList<ScanItem>,
  tagState: MutableState<String>,
  projectState: MutableState<String?>,
) {
  // Only addable rows are sent. Rows that can't be added never reach the view model.
  val candidates = items.filter { it.addable }.map { it.name to it.phone }
  vm.addScannedLeads(candidates, getTag(tagState), getProject(projectState)) { skipped ->
    // Flag the addable rows whose phone key the view model skipped.
    val tagged = items.map {
      if (it.addable && ScanListParser.key(it.phone) in skipped)
        it.copy(company = "company")
      else it
    }
    items.clear()
    items.addAll(tagged)
  }
}

private fun label(source: ScanSource): String =
  when (source) {
    ScanSource.Camera -> "Camera"
    ScanSource.Photo -> "Photo"
    ScanSource.Paste -> "Paste text"
  }

private fun drawBoxes(boxes: List<ScanBox>, drawScope: DrawScope) {
  boxes.forEach { b ->
    val color = if (b.valid) IosColors.blue else IosColors.gray2
    // Box coordinates are fractions of the canvas, padded by 4px on each side.
    val topLeft =
      Offset(
        b.x * drawScope.size.width - 4f,
        b.y * drawScope.size.height - 4f,
      )
    // The added 8px covers the 4px pad on both sides. With w = 0.2 on a 1000px canvas, the box is
    // 208px wide.
    val boxSize =
      Size(
        b.w * drawScope.size.width + 8f,
        b.h * drawScope.size.height + 8f,
      )
    // A translucent fill is drawn first, then a 4px outline in full color over it.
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
 * Keying by id rather than position keeps each row's state attached to it when rows above it are
 * removed.
 */
private fun itemKey(index: Int, item: ScanItem): Any = item.id

/**
 * Names are capped at 40 characters, so longer input is cut, not rejected.
 */
private fun onNameChanged(onName: (String) -> Unit, name: String) { onName(name.take(40)) }
