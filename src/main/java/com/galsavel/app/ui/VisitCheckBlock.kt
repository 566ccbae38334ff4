package com.galsavel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.galsavel.app.data.Contact
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType
import com.galsavel.app.ui.design.CoachOrb
import com.galsavel.app.ui.design.Radii
import com.galsavel.app.ui.design.Space
import java.time.ZonedDateTime

/** The times a visit can be moved to: tomorrow, in two days and in a week, each at 11 AM. */
internal fun visitMoveTimes(now: ZonedDateTime = ZonedDateTime.now()): List<Pair<String, Long>> =
    listOf("Tomorrow 11 AM" to 1L, "In 2 days" to 2L, "Next week" to 7L).map { (label, days) ->
        label to now.plusDays(days).withHour(11).withMinute(0).withSecond(0).withNano(0).toInstant().toEpochMilli()
    }

/**
 * "Did they come?" for one visit: Came ([onDone]), Didn't come ([onNo]) and Move, which offers new
 * times and hands the picked one to [onPick]. [index] is the visit's place in the coach's list;
 * [onSkip], when given, adds "Not now".
 */
@Composable
fun VisitCheckBlock(
    visit: CoachVisit,
    index: Int,
    onDone: () -> Unit,
    onNo: () -> Unit,
    onPick: (Long) -> Unit,
    onSkip: (() -> Unit)?,
) {
    var moving by remember(visit.contactId, index) { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(Space.l)) {
        Text("Did ${visit.name} come for the site visit?", color = AppColors.textPrimary, style = AppType.headline)
        Text(listOfNotNull(visit.project, visit.whenLabel).joinToString(" · "),
            color = AppColors.textSecondary, style = AppType.meta)
        Spacer(Modifier.height(Space.m))
        Row(horizontalArrangement = Arrangement.spacedBy(Space.s)) {
            Pill("Came", AppColors.positive, onDone)
            Pill("Didn't come", AppColors.danger, onNo)
            Pill("Move", AppColors.indigo) { moving = !moving }
        }
        if (moving) MoveTimes(onPick)
        onSkip?.let {
            Text("Not now", Modifier.padding(top = Space.s).clip(Radii.control).clickable(onClick = it).padding(Space.xs),
                color = AppColors.textSecondary, style = AppType.label)
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun MoveTimes(onPick: (Long) -> Unit) {
    FlowRow(Modifier.padding(top = Space.s), horizontalArrangement = Arrangement.spacedBy(Space.s),
        verticalArrangement = Arrangement.spacedBy(Space.s)) {
        visitMoveTimes().forEach { (label, at) -> Pill(label, AppColors.indigo) { onPick(at) } }
    }
}

@Composable
private fun Pill(text: String, color: Color, onClick: () -> Unit) {
    Text(text, Modifier.clip(Radii.chip).background(color.copy(alpha = 0.12f)).clickable(onClick = onClick)
        .padding(horizontal = Space.m, vertical = Space.s), color = color, style = AppType.label)
}

/**
 * Coach card for a site visit that happened: what came of it. Token paid asks for the amount,
 * Rescheduled for the new time; No-show and Cancelled save at once.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LazyItemScope.VisitOutcomeItem(contact: Contact, vm: MainViewModel) {
    val id = contact.id ?: return
    val name = prettyName(contact.name) ?: contact.phone
    var picked by remember(id) { mutableStateOf<String?>(null) }
    var amount by remember(id) { mutableStateOf("") }
    Column(Modifier.fillMaxWidth().clip(Radii.card).background(AppColors.surface).padding(Space.l)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CoachOrb(size = 32.dp)
            Spacer(Modifier.width(10.dp))
            Text("How did $name's visit go?", color = AppColors.textPrimary, style = AppType.headline)
        }
        Text(listOfNotNull(contact.siteVisitProject, dayLabel(contact.siteVisitHappenedAt)).joinToString(" · "),
            color = AppColors.textSecondary, style = AppType.meta)
        Spacer(Modifier.height(Space.m))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s), verticalArrangement = Arrangement.spacedBy(Space.s)) {
            VISIT_OUTCOMES.forEach { o ->
                Pill(visitOutcomeLabel(o), if (o == picked) AppColors.indigo else AppColors.textSecondary) {
                    picked = o
                    if (o == "no_show" || o == "cancelled") vm.saveVisitOutcome(id, o, null, null, null)
                }
            }
        }
        when (picked) {
            "token" -> Row(Modifier.padding(top = Space.s), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(amount, { amount = it.filter(Char::isDigit) }, Modifier.weight(1f),
                    label = { Text("Token amount") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                Spacer(Modifier.width(Space.s))
                amount.toDoubleOrNull()?.takeIf { it > 0 }?.let { a ->
                    Pill("Save token", AppColors.positive) { vm.saveVisitOutcome(id, "token", null, null, a) }
                }
            }
            "rescheduled" -> MoveTimes { at -> vm.saveVisitOutcome(id, "rescheduled", null, at, null) }
        }
    }
}
