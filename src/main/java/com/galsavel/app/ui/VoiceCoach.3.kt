package com.galsavel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType
import com.galsavel.app.ui.design.IosColors
import com.galsavel.app.ui.design.iosPress
import com.galsavel.app.ui.design.Radii
import com.galsavel.app.ui.design.Space
import java.text.Normalizer

@Composable
fun AnswerByVoiceRow(count: Int, onClick: () -> Unit) {
    Spacer(Modifier.height(Space.s))
    // Clip comes before background and the press handler, so both follow the rounded shape.
    // Padding comes last, so taps on the padded area still count. The 48dp minimum keeps the row
    // tall enough to tap.
    Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).clip(Radii.control)
        .background(AppColors.indigoSoft).iosPress(onClick = onClick)
        .padding(horizontal = Space.m, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The icon has no description because the label text already says what the row does.
        Icon(Icons.Default.Mic, null, tint = IosColors.blue, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(Space.s))
        // Weight lets the text take the width left after the icon and wrap there.
        Column(Modifier.weight(1f)) {
            Text(
                if (count == 1) "Answer by voice" else "Answer all $count by voice",
                style = AppType.label, color = IosColors.blue)
            Text("The coach asks. You speak. It saves only when you say yes.",
                style = AppType.meta, color = AppColors.textSecondary)
        }
    }
}

// Normalises text to Unicode composed form (NFC).
private fun nfc(s: String): String = Normalizer.normalize(s, Normalizer.Form.NFC)
