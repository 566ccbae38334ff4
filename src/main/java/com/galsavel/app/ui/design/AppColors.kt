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
    val canvas = IosColors.groupedBg
    val surface = IosColors.cell
    val surfaceMuted = IosColors.gray6
    val textPrimary = Color(0xFF000000)
    val textSecondary = Color(0x993C3C43)
    val border = IosColors.gray5
    val borderStrong = IosColors.gray2
}
