/*
 * Draws the top bar of a lead's detail view as a lazy list item and routes its taps either to the
 * view model or to flags owned by the caller. Control leaves mostly through MutableState flags.
 * Tapping "More" sets moreOpen, which makes the action sheet compose. Each sheet entry then copies
 * the number, raises scheduleOpen or handOverOpen so the caller can show other UI, or sends a
 * status string to vm.applyLead. The caller holds these flags, so the sheet stays up until
 * onDismiss clears moreOpen.
 */
package com.galsavel.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp
import com.galsavel.app.data.Contact
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType
import com.galsavel.app.ui.design.GlassBox
import com.galsavel.app.ui.design.GlassIconButton
import com.galsavel.app.ui.design.IosActionSheet
import com.galsavel.app.ui.design.SheetAction
import com.galsavel.app.ui.design.iosPress

// Header row of the lead detail list: back button, coach box and the "More" action sheet.
@Composable
internal fun LazyItemScope.LeadDetailHeaderItem(
    vm: MainViewModel,
    contact: Contact,
    clipboard: ClipboardManager,
    context: Context,
    app: State<AppState>,
    moreOpen: MutableState<Boolean>,
    scheduleOpen: MutableState<Boolean>,
    handOverOpen: MutableState<Boolean>,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(ScreenBg)
            .heightIn(min = 44.dp)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The arrow and the "Leads" label share one Row, so a press anywhere on either calls
        // vm.closeLeadDetail; the 44dp minimum height keeps that target tall.
        Row(
            Modifier
                .heightIn(min = 44.dp)
                .clip(RoundedCornerShape(8.dp))
                .iosPress { vm.closeLeadDetail() }
                .padding(end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Back", Modifier.size(28.dp),
                tint = AppColors.indigo)
            Text("Leads", color = AppColors.indigo, style = AppType.body)
        }
        // The weighted spacer takes all leftover width, which pushes the coach box and the More
        // button to the trailing edge.
        Spacer(Modifier.weight(1f))
        // The coach box appears only while the app state's coachOn is true; reading it through
        // State recomposes the row when it changes.
        if (app.value.coachOn)
            GlassBox { CoachGlassContent(vm) }
        GlassIconButton(Icons.Default.MoreHoriz, "More") { moreOpen.value = true }

        // The sheet is composed only while moreOpen is true.
        if (moreOpen.value) {
            // The title uses prettyName when it returns a value and falls back to the raw phone
            // number when it returns null.
            IosActionSheet(
                actions = listOf(
                    SheetAction("Copy number") { copyNumber(clipboard, contact, context) },
                    SheetAction("Set reminder") { scheduleOpen.value = true },
                    SheetAction("Give to a teammate") { handOverOpen.value = true },
                    SheetAction("Not interested", destructive = true) {
                        // A contact with a null id sends no update; otherwise applyLead gets the
                        // status string followed by six nulls.
                        contact.id?.let { vm.applyLead(it, "not_interested", null, null, null, null, null, null) }
                    },
                    SheetAction("Mark Lost", destructive = true) {
                        // Same null-id guard, with the "lost" status.
                        contact.id?.let { vm.applyLead(it, "lost", null, null, null, null, null, null) }
                    },
                    SheetAction("Do Not Call", destructive = true) {
                        // Same pattern, with the "dnc" status.
                        contact.id?.let { vm.applyLead(it, "dnc", null, null, null, null, null, null) }
                    },
                ),
                onDismiss = { moreOpen.value = false },
                title = prettyName(contact.name) ?: contact.phone,
            )
        }
    }
}
