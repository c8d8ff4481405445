/*
 * Holds the app's palette as one object of Compose Color constants, grouped by role. Several later
 * entries are aliases of earlier ones instead of new hex values, so changing a base such as
 * PrimaryBlue also recolors route lines, markers and info badges. Object properties initialize top
 * to bottom, so an alias must stay below the value it references.
 */
package com.example.geodriver.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * GeoDriver Design System — Professional & Expressive
 * Brand Blue #2563EB as the main accent.
 */
object GeoColors {
    // ── Primary Blue Scale ──────────────────────────────────────────────────
    val PrimaryBlue          = Color(0xFF2563EB)   // Brand accent
    val PrimaryBlueDark      = Color(0xFF1D4ED8)   // Pressed / darker state
    val PrimaryBlueLighter   = Color(0xFFDEEBFF)   // Backgrounds, badges, chips

    // ── Semantic Colors ────────────────────────────────────────────────────
    val SuccessGreen         = Color(0xFF16A34A)
    val SuccessGreenLight    = Color(0xFFDCFCE7)
    val DangerRed            = Color(0xFFDC2626)
    val DangerRedLight       = Color(0xFFFEE2E2)
    val DangerRedDark        = Color(0xFFB91C1C)
    val WarningAmber         = Color(0xFFF59E0B)
    val WarningAmberLight    = Color(0xFFFEF3C7)

    // ── Neutral Surfaces ───────────────────────────────────────────────────
    val SurfaceWhite         = Color(0xFFFFFFFF)
    val SurfaceLight         = Color(0xFFF9FAFB)
    val SurfaceGray          = Color(0xFFF3F4F6)
    val SurfaceDark          = Color(0xFF1F2937)
    val SurfaceDarkCard      = Color(0xFF111827)

    // ── Texts ──────────────────────────────────────────────────────────────
    val TextPrimary          = Color(0xFF1F2937)
    val TextSecondary        = Color(0xFF6B7280)
    val TextMuted            = Color(0xFF9CA3AF)
    val TextDisabled         = Color(0xFFD1D5DB)

    // ── Borders ────────────────────────────────────────────────────────────
    val BorderLight          = Color(0xFFE5E7EB)
    val BorderMedium         = Color(0xFFD1D5DB)
    val BorderStrong         = Color(0xFF9CA3AF)

    // ── Gradients ──────────────────────────────────────────────────────────
    val GradientPrimary      = listOf(Color(0xFF2563EB), Color(0xFF1D4ED8))
    val GradientHeader       = listOf(Color(0xFF2563EB), Color(0xFF1E40AF))
    val GradientMapBg        = listOf(Color(0xFF1A1A2E), Color(0xFF16213E))

    // ── Map ────────────────────────────────────────────────────────────────
    val RouteLineColor       = PrimaryBlue
    val RouteLineColorAnimated = Color(0xFF7C3AED)
    val MarkerOriginColor    = SurfaceWhite
    val MarkerDestinationColor = PrimaryBlue
    val MarkerCurrent        = PrimaryBlue

    // ── Shadows ────────────────────────────────────────────────────────────
    val ShadowSoft           = Color(0x1A000000)
    val ShadowMedium         = Color(0x26000000)
    val ShadowStrong         = Color(0x33000000)

    // ── Status Badges ──────────────────────────────────────────────────────
    val BadgeInfoBg          = PrimaryBlueLighter
    val BadgeInfoText        = PrimaryBlue
    val BadgeSuccessBg       = SuccessGreenLight
    val BadgeSuccessText     = SuccessGreen
    val BadgeWarningBg       = WarningAmberLight
    val BadgeWarningText     = WarningAmber
    val BadgeDangerBg        = DangerRedLight
    val BadgeDangerText      = DangerRed

    // ── Skeleton ───────────────────────────────────────────────────────────
    val SkeletonBg           = Color(0xFFE5E7EB)
    val SkeletonAnimated     = Color(0xFFF3F4F6)
}
