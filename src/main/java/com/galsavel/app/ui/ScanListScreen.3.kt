package com.galsavel.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType
import com.galsavel.app.ui.design.GhostButton
import com.galsavel.app.ui.design.IosColors
import com.galsavel.app.ui.design.IosGroup
import com.galsavel.app.ui.design.Radii
import com.galsavel.app.ui.design.Space
import com.galsavel.app.ui.design.PrimaryButton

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
        if (paste) {
            Text("Paste the list", color = AppColors.textPrimary, style = AppType.headline)
            Spacer(Modifier.height(Space.s))
            // weight(1f) gives this box all the height left over, which keeps the status lines and
            // buttons at the bottom.
            Box(
                Modifier.fillMaxWidth().weight(1f).clip(Radii.card).background(AppColors.surface).padding(Space.l),
                contentAlignment = Alignment.TopStart,
            ) {
                // BasicTextField has no placeholder, so the hint is stacked behind it in the Box
                // and shown only while the text is empty.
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
                    // Sizing this box to the photo's own aspect ratio makes the canvas cover
                    // exactly the drawn image, so the overlay lines up. For example, a 3000×4000
                    // photo gives 0.75.
                    Box(Modifier.aspectRatio(photo.width.toFloat() / photo.height), contentAlignment = Alignment.TopStart) {
                        Image(photo, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                        Canvas(Modifier.fillMaxSize()) {
                            // Box edges are fractions of the image size. On a 300×400 canvas, left
                            // 0.1 and right 0.5 draw a rectangle from x=30 that is 120 wide.
                            boxes.forEach { b ->
                                drawRect(
                                    color = AppColors.indigo,
                                    topLeft = Offset(b.left * size.width, b.top * size.height),
                                    size = Size((b.right - b.left) * size.width, (b.bottom - b.top) * size.height),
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
                found != null -> "$found numbers found"
                else -> "Finding numbers"
            }, found != null)
            // companyChecked is three-state: null means the check is still running, true means
            // company leads were used, and false means only the user's own leads were used.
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
            // Hidden while a read is still in progress.
            if (!paste && !reading) {
                // A failed photo read can be retried or replaced from the gallery
                Row(horizontalArrangement = Arrangement.spacedBy(Space.s)) {
                    GhostButton("Try again", onClick = onRetry)
                    GhostButton("Pick from gallery", onClick = onGallery)
                }
            }
        }
        Spacer(Modifier.height(Space.l))
        // In paste mode the button first triggers reading. After numbers are found, and always for
        // photos, it moves on to review.
        if (paste && found == null) {
            PrimaryButton("Find numbers", onClick = onReadPaste, enabled = pasteText.isNotBlank(), modifier = Modifier.fillMaxWidth().padding(bottom = Space.l))
        } else {
            PrimaryButton(
                when { found == null -> "Review ${found ?: 0} numbers"; found == 0 -> "No numbers found"; else -> "Review $found numbers" },
                onClick = onNext, enabled = (found ?: 0) > 0,
                modifier = Modifier.fillMaxWidth().padding(bottom = Space.l),
            )
        }
    }
}
