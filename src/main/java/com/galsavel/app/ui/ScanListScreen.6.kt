package com.galsavel.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.galsavel.app.data.ScanListParser
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType
import com.galsavel.app.ui.design.IosColors
import com.galsavel.app.ui.design.PrimaryButton
import com.galsavel.app.ui.design.Space
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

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
        // The list order sets the card order on screen. Only the card equal to selected is
        // highlighted.
        listOf(
            Triple(ScanSource.Camera, Icons.Outlined.CameraAlt, "Paper list, register, whiteboard"),
            Triple(ScanSource.Photo, Icons.Outlined.Image, "Screenshot or gallery image"),
            Triple(ScanSource.Paste, Icons.Outlined.ContentPaste, "WhatsApp or Excel list"),
        ).forEach { (s, icon, sub) ->
            SourceCard(label(s), sub, icon, s == selected) { onSelect(s) }
            Spacer(Modifier.height(Space.l))
        }
        // The error takes space only when present, between the last card and the button.
        if (error != null) {
            Text(error, color = IosColors.red, style = AppType.footnote)
        }
        // The weighted spacer takes the leftover height, pinning Continue to the bottom of the
        // screen.
        Spacer(Modifier.weight(1f))
        PrimaryButton(
            "Continue", modifier = Modifier.fillMaxWidth().padding(bottom = Space.l),
            onClick = onContinue,
        )
    }
}

/**
 * Locale.ENGLISH keeps the month abbreviation in English whatever the device language, and "d" has
 * no zero padding, so 5 March gives "Scanned list · 5 Mar". Pass today to get a fixed tag in
 * tests.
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
