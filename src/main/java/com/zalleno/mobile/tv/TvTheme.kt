/*
 * RocoTheme derives a scale factor from the current screen width and uses it to size every text
 * style in a Material 3 typography. Type uses the bundled Outfit variable font on API 26 and up,
 * and the system sans-serif below that. Colours come from a dark scheme filled with Roco values.
 * The scale factor and font family are published through LocalMetrics and LocalOutfit, and the
 * content is then wrapped in MaterialTheme, so composables can read both the locals and the theme.
 */
package com.zalleno.mobile.tv

import android.os.Build
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import com.zalleno.mobile.R

/** 1080p design baseline width in dp. */
private const val REF_DP = 1920f

/** Threaded down from [RocoTheme] so any composable can size itself. */
val LocalMetrics = staticCompositionLocalOf { Metrics(1f) }

/**
 * Defaults to sans-serif outside RocoTheme; inside it, holds the same family the typography uses.
 */
val LocalOutfit = staticCompositionLocalOf<FontFamily> { FontFamily.SansSerif }

/**
 * Recomputes the scale factor on each composition, because it reads LocalConfiguration; a rotation
 * or resize therefore rescales all text.
 */
@Composable
fun RocoTheme(content: @Composable () -> Unit) {
    // Worked scale: a 1920 dp width gives 1.74 and 960 dp gives 0.87. Below about 508 dp the value
    // clamps to 0.46, and above about 2207 dp it clamps to 2.0.
    val cfg = LocalConfiguration.current
    // Width relative to the 1920dp baseline, boosted by 1.74 and clamped to a sane range.
    val s = (cfg.screenWidthDp / REF_DP * 1.74f).coerceIn(0.46f, 2.0f)
    // Every sp value below goes through this one Metrics instance, so all text styles scale by the
    // same factor.
    val metrics = Metrics(s)

    // Outfit from the bundled variable font, one instance per weight via the weight axis.
    val fontFamily: FontFamily = remember {
        // remember has no keys, so the family is built once and kept while RocoTheme stays in the
        // composition; a later screen-width change does not rebuild it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Five Font entries share one resource, each pinning the weight axis to its FontWeight
            // value (300 to 700), so each requested weight uses that axis setting.
            FontFamily(
                listOf(
                    FontWeight.Light,
                    FontWeight.Normal,
                    FontWeight.Medium,
                    FontWeight.SemiBold,
                    FontWeight.Bold,
                ).map { weight ->
                    Font(
                        resId = R.font.outfit,
                        weight = weight,
                        variationSettings = FontVariation.Settings(FontVariation.weight(weight.weight)),
                    )
                },
            )
        } else {
            // Variable font axes need API 26; fall back to the system sans-serif.
            FontFamily.SansSerif
        }
    }

    // Map the design type scale onto M3 slots, every size/tracking scaled by `metrics`.
    val typography =
        Typography(
            displayLarge =
                TextStyle(
                    fontFamily = fontFamily,
                    fontWeight = FontWeight.Bold,
                    fontSize = metrics.sp(54),
                    lineHeight = metrics.sp(56),
                    letterSpacing = metrics.sp(-1.6),
                ),
            headlineLarge =
                TextStyle(
                    fontFamily = fontFamily,
                    fontWeight = FontWeight.Bold,
                    fontSize = metrics.sp(34),
                    lineHeight = metrics.sp(38),
                    letterSpacing = metrics.sp(-0.8),
                ),
            headlineMedium =
                TextStyle(
                    fontFamily = fontFamily,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = metrics.sp(24),
                    lineHeight = metrics.sp(28),
                    letterSpacing = metrics.sp(-0.4),
                ),
            titleLarge =
                TextStyle(
                    fontFamily = fontFamily,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = metrics.sp(19),
                    lineHeight = metrics.sp(24),
                ),
            titleMedium =
                TextStyle(
                    fontFamily = fontFamily,
                    fontWeight = FontWeight.Medium,
                    fontSize = metrics.sp(15),
                    lineHeight = metrics.sp(20),
                ),
            bodyLarge =
                TextStyle(
                    fontFamily = fontFamily,
                    fontWeight = FontWeight.Normal,
                    fontSize = metrics.sp(16),
                    lineHeight = metrics.sp(22),
                ),
            bodyMedium =
                TextStyle(
                    fontFamily = fontFamily,
                    fontWeight = FontWeight.Normal,
                    fontSize = metrics.sp(13),
                    lineHeight = metrics.sp(18),
                ),
            labelLarge =
                TextStyle(
                    fontFamily = fontFamily,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = metrics.sp(13),
                    lineHeight = metrics.sp(16),
                    letterSpacing = metrics.sp(0.2),
                ),
            labelMedium =
                TextStyle(
                    fontFamily = fontFamily,
                    fontWeight = FontWeight.Medium,
                    fontSize = metrics.sp(11),
                    lineHeight = metrics.sp(14),
                    letterSpacing = metrics.sp(0.4),
                ),
        )

    // Roles not passed here, such as onSecondary, tertiary and error, keep the library's dark
    // defaults.
    val scheme =
        darkColorScheme(
            primary = Roco.violet,
            onPrimary = Color.White,
            secondary = Roco.cyan,
            background = Roco.base,
            onBackground = Roco.ink,
            surface = Roco.baseSoft,
            onSurface = Roco.ink,
        )

    // Both locals are static, so a new metrics value recomposes the whole content instead of only
    // the composables that read it.
    CompositionLocalProvider(
        LocalMetrics provides metrics,
        LocalOutfit provides fontFamily,
    ) {
        // Placed inside the provider, so theme content can read the metrics and font locals as
        // well as MaterialTheme.
        MaterialTheme(colorScheme = scheme, typography = typography, content = content)
    }
}
