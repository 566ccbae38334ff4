package com.galsavel.app.ui.design

import androidx.compose.material3.Typography
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.galsavel.app.R

// Inter, bundled as res/font/inter_* in four weights.
internal val Inter = FontFamily(
    Font(R.font.inter_regular, FontWeight.Normal),
    Font(R.font.inter_medium, FontWeight.Medium),
    Font(R.font.inter_semibold, FontWeight.SemiBold),
    Font(R.font.inter_bold, FontWeight.Bold),
)

/**
 * Material `Typography` whose slots resolve to the [AppType] tokens. The
 * display-large, display-medium and headline-large slots keep their default
 * sizes but use Inter, semibold, with tighter tracking.
 */
val AppMaterialTypography = Typography().let { base ->
    base.copy(
        displayLarge = base.displayLarge.copy(
            fontWeight = FontWeight.SemiBold, fontFamily = Inter, letterSpacing = (-0.8).sp,
        ),
        displayMedium = base.displayMedium.copy(
            fontWeight = FontWeight.SemiBold, fontFamily = Inter, letterSpacing = (-0.7).sp,
        ),
        displaySmall = AppType.display,
        headlineLarge = base.headlineLarge.copy(
            fontWeight = FontWeight.SemiBold, fontFamily = Inter, letterSpacing = (-0.6).sp,
        ),
        headlineMedium = AppType.largeTitle,
        headlineSmall = AppType.title,
        titleLarge = AppType.title,
        titleMedium = AppType.rowTitle,
        titleSmall = AppType.metaStrong,
        bodyLarge = AppType.body,
        bodyMedium = AppType.body,
        bodySmall = AppType.meta,
        labelLarge = AppType.label,
        labelMedium = AppType.metaStrong,
        labelSmall = AppType.tag,
    )
}
