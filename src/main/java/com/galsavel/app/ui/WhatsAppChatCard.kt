package com.galsavel.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galsavel.app.data.CaptureHealth
import com.galsavel.app.data.WaLatestRow
import com.galsavel.app.data.WhatsAppLauncher
import com.galsavel.app.ui.design.AppColors
import com.galsavel.app.ui.design.AppType
import com.galsavel.app.ui.design.SecondaryButton

/** Opens WhatsApp on this phone on the chat with [phone], with [text] typed in. */
fun openWhatsAppLocal(ctx: Context, phone: String, text: String = "") = WhatsAppLauncher.open(ctx, phone, text)

/**
 * The lead's WhatsApp thread in its detail: the messages, newest last, each from "You" or the lead, and the
 * button that opens WhatsApp on the chat. [capture] is the phone's capture health, which the thread doesn't
 * read.
 */
@Composable
fun WhatsAppChatCard(
    contactId: String?,
    waData: List<WaLatestRow>,
    loading: Boolean,
    failed: Boolean,
    capture: CaptureHealth.Snapshot,
    onOpenWhatsApp: () -> Unit,
) {
    val note = when {
        failed -> "Couldn't load the messages"
        loading && waData.isEmpty() -> "Loading…"
        waData.isEmpty() -> "No WhatsApp messages yet"
        else -> null
    }
    SectionCard("WhatsApp", note) {
        waData.takeLast(20).forEach { m ->
            val mine = m.direction == "out"
            Column(
                Modifier.fillMaxWidth().padding(vertical = 3.dp),
                horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(1.dp),
            ) {
                Text(
                    m.body?.ifBlank { null } ?: m.mediaKind?.let { "[$it]" } ?: "[message]",
                    style = AppType.subhead, color = AppColors.textPrimary,
                )
                Text(
                    (if (mine) "You" else "Lead") + (isoToMillis(m.sentAt)?.let { " · ${fmtWhen(it)}" } ?: ""),
                    style = AppType.caption, color = AppColors.textTertiary,
                )
            }
        }
        SecondaryButton("Open WhatsApp", onOpenWhatsApp, Modifier.fillMaxWidth())
    }
}
