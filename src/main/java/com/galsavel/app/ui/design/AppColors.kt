package com.galsavel.app.ui.design

import androidx.compose.ui.graphics.Color

/** The app's colour tokens, built on [Brand] and [IosColors]. */
object AppColors {
    val indigo = Brand.start
    val onIndigo = Color.White
    val indigoSoft = Color(0xFFE5F1FF)
    val teal = IosColors.teal
    val tealSoft = Color(0xFFE3F5F8)
    val danger = IosColors.red
    val dangerSoft = Color(0xFFFFE5E3)
    val positive = IosColors.green
    val warning = IosColors.orange
    val violet = IosColors.purple
    val canvas = IosColors.groupedBg
    val surface = IosColors.cell
    val surfaceMuted = IosColors.gray6
    val textPrimary = Color(0xFF000000)
    val textSecondary = Color(0x993C3C43)
    val textTertiary = Color(0x4C3C3C43)
    val border = IosColors.gray5
    val borderStrong = IosColors.gray2

    // The scan screen's paper palette: ink on paper, a blue accent and a highlighter marker.
    val ink = Brand.ink
    val inkSoft = Color(0xFF636366)
    val inkMute = IosColors.gray
    val paperDeep = IosColors.gray5
    val hairline = IosColors.gray5
    val marker = IosColors.yellow.copy(alpha = 0.18f)
    val amber = IosColors.orange
    val blue = IosColors.blue
    val blueSoft = indigoSoft
    val blueTint = IosColors.blue.copy(alpha = 0.08f)
    val red = IosColors.red
    val redTint = dangerSoft

    /** The coach-call screen: dark, like the phone's own incoming-call screen. */
    object Call {
        val bg = Color(0xFF1C1C1E)
        val bgElevated = Color(0xFF2C2C2E)
        val hairline = Color(0x33FFFFFF)
        val textPrimary = Color.White
        val textSecondary = Color(0x99EBEBF5)
        val textTertiary = Color(0x4DEBEBF5)
        val accept = IosColors.green
        val end = IosColors.red
        /** Filled control on the dark screen; its content is [onIndigo]. */
        val controlActive = Brand.start
    }
}

/** The base colour of a [GradientIconTile]. */
data class TileTone(val from: Color)

/** Metric-tile tones: light washes of the system colours, under [Brand.ink] icons. */
object Tiles {
    val calls = TileTone(IosColors.blue.copy(alpha = 0.15f))
    val positive = TileTone(IosColors.green.copy(alpha = 0.15f))
    val negative = TileTone(IosColors.red.copy(alpha = 0.15f))
    val time = TileTone(IosColors.orange.copy(alpha = 0.15f))
    val leads = TileTone(IosColors.purple.copy(alpha = 0.15f))
}

/** The colour of a [StatusTag] and of whatever the status tints (e.g. a progress bar). */
data class StatusTone(val fg: Color)
