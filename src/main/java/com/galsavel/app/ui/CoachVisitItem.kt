/*
 * Renders one lazy-list item: a coach header above a visit-check block for a single pending visit.
 * It merges the contact and the pending-visit row into one `CoachVisit` and wires the block's
 * callbacks to the view model. The resolved id, phone and name are computed once and shared by the
 * card and all three callbacks, so every answer reaches the view model with the identity shown on
 * screen.
 */
package com.galsavel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.galsavel.app.data.Contact
import com.galsavel.app.data.PendingVisitRow
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType
import com.galsavel.app.ui.design.CoachOrb
import com.galsavel.app.ui.design.Radii
import com.galsavel.app.ui.design.Space

/**
 * Coach card for a pending site visit: asks "did the visit happen?" with the
 * interactive [VisitCheckBlock], so yes/no records the outcome and picking a
 * time reschedules the visit.
 */
@Composable
fun LazyItemScope.CoachVisitItem(contact: Contact, visitRow: PendingVisitRow, vm: MainViewModel) {
    // The contact's own id wins; the row's `contactId` is used only when the contact has none.
    val cid = contact.id ?: visitRow.contactId
    // A null or blank phone on the row falls back to the contact's phone.
    val phone = visitRow.phone.orEmpty().ifBlank { contact.phone }
    // Name order: the row's non-blank name, then `prettyName` of the contact name, then the
    // resolved phone when `prettyName` yields null.
    val name = visitRow.name.orEmpty().ifBlank { prettyName(contact.name) ?: phone }
    Column(
        Modifier.fillMaxWidth().clip(Radii.card).background(AppColors.surface)
    ) {
        Row(
            Modifier.padding(start = Space.l, end = Space.l, top = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            CoachOrb(size = 32.dp, pulsing = true, glow = true)
            Spacer(Modifier.width(10.dp))
            Text("Coach", style = AppType.headline, color = AppColors.textPrimary)
        }
        // The label reads "Today" for zero or negative `daysWaiting`; for example, 3 gives "3d
        // ago".
        VisitCheckBlock(
            CoachVisit(
                contactId = cid,
                phone = phone,
                name = name,
                project = contact.siteVisitProject,
                whenLabel = if (visitRow.daysWaiting <= 0) "Today" else "${visitRow.daysWaiting}d ago"
            ),
            0,
            onDone = { vm.answerVisitHappened(cid, phone, name, true) },
            onNo = { vm.answerVisitHappened(cid, phone, name, false) },
            onPick = { at -> vm.coachVisitRescheduled(cid, phone, name, at) },
            null
        )
    }
}
