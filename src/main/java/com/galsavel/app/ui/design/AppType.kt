/*
 * Sets up the app's typography: one Inter font family in four weights, a set of named text styles
 * built by a single helper, and a Material Typography whose slots point at those styles. Most
 * Material slots reuse an AppType entry, and some entries fill two slots, such as title for
 * headlineSmall and titleLarge. Only displayLarge, displayMedium and headlineLarge keep Material's
 * default sizes. A change to an AppType style therefore also changes every Material slot mapped to
 * it.
 */
package com.galsavel.app.ui.design

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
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

/** Text styles, named after the iOS text styles they follow, all in [Inter]. */
object AppType {
    /**
     * Builds every style below from whole-sp size and line height, with tracking in sp that
     * defaults to zero. For example, style(13, SemiBold, 18, -0.1) gives 13sp text on an 18sp line
     * with -0.1sp letter spacing.
     */
    private fun style(size: Int, weight: FontWeight, line: Int, tracking: Double = 0.0) = TextStyle(
        fontFamily = Inter, fontWeight = weight, fontSize = size.sp, lineHeight = line.sp,
        letterSpacing = tracking.sp,
    )

    /**
     * Also fills the Material displaySmall slot.
     */
    val display = style(36, FontWeight.Bold, 42, -0.8)
    val largeTitle = style(34, FontWeight.Bold, 41, -0.6)
    val metric = style(28, FontWeight.SemiBold, 34, -0.5)
    /**
     * Shared by the headlineSmall and titleLarge slots; title2 differs only in weight.
     */
    val title = style(22, FontWeight.SemiBold, 28, -0.4)
    val title2 = style(22, FontWeight.Bold, 28, -0.4)
    val title3 = style(20, FontWeight.SemiBold, 25, -0.4)
    val headline = style(17, FontWeight.SemiBold, 22, -0.4)
    val body = style(17, FontWeight.Normal, 22, -0.4)
    val rowTitle = style(16, FontWeight.Medium, 21, -0.3)
    val callout = style(16, FontWeight.Normal, 21, -0.3)
    val subhead = style(15, FontWeight.Normal, 20, -0.2)
    val label = style(15, FontWeight.SemiBold, 20, -0.2)
    /**
     * Same values as meta; only meta is mapped into the Material typography.
     */
    val footnote = style(13, FontWeight.Normal, 18, -0.1)
    val meta = style(13, FontWeight.Normal, 18, -0.1)
    val metaStrong = style(13, FontWeight.SemiBold, 18, -0.1)
    /**
     * sectionLabel and tag are the only styles with positive tracking; caption below keeps the
     * default zero.
     */
    val sectionLabel = style(13, FontWeight.SemiBold, 18, 0.2)
    val caption = style(12, FontWeight.Normal, 16)
    val tag = style(11, FontWeight.SemiBold, 13, 0.1)
}
