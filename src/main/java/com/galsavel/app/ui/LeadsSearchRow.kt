/*
 * Draws the leads search row as an extension on Leads. It reads and writes that receiver's state:
 * query, coachSeenKey, sheetOpen and the filter and sort fields. Button taps go to model or flip
 * local flags rather than acting here.
 */
package com.galsavel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.CoachPulseButton
import com.galsavel.app.ui.design.IosColors
import com.galsavel.app.ui.design.IosSearchField
import com.galsavel.app.ui.design.ScanChip
import com.galsavel.app.ui.design.iosPress

/**
 * Search row: search field, the scan-list chip, the Coach "pulse" button (shown when the
 * Coach is on) and the sort/filter button.
 */
@Composable fun Leads.SearchRow() {
  Spacer(Modifier.height(12.dp))
  Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    // The weight(1f) makes the field take whatever width the fixed-size chip and buttons leave.
    // Screens under 420dp get the shorter placeholder.
    IosSearchField(query, { query = it },
      modifier = Modifier.weight(1f),
      placeholder = if (LocalConfiguration.current.screenWidthDp < 420) "Search" else "Search name or phone")
    ScanChip(onClick = { model.openScanList() })
    if (app.coachOn) {
      // A fresh moment or unseen tips → pulse until opened.
      val tipKey = app.coachPicks.joinToString(",") { it.contactId }
      // A pending moment pulses whatever coachSeenKey holds. Tips pulse only when there is at
      // least one pick and the key differs from the last one opened.
      val blink = app.coachMoment != null ||
                  (app.coachPicks.isNotEmpty() && tipKey != coachSeenKey)
      CoachPulseButton(unread = blink,
        onClick = {
          coachSeenKey = tipKey                 // opening dismisses until a new tip arrives
          model.openAskCoach()
        })
    }
    // Any active filter/sort fills the button.
    val filtersOn = stageFilter != null || tempFilter != null || quick != null ||
                    sortBy != "default"
    Box(Modifier.size(44.dp).clip(RoundedCornerShape(10.dp))
        .background(if (filtersOn) AppColors.textPrimary else IosColors.fill)
        // Opens the sort/filter sheet.
        .iosPress(scale = 0.92f, onClick = { sheetOpen = true }),
      contentAlignment = Alignment.Center) {
      // The icon tint inverts along with the background, white on the filled state.
      Icon(Icons.Default.Sort, "Filters", Modifier.size(20.dp),
        tint = if (filtersOn) Color.White else AppColors.textPrimary)
    }
  }
}
