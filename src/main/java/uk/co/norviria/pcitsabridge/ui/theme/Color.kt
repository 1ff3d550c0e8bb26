/*
 * Defines the app's colour constants for Jetpack Compose: named greys and accent colours, then
 * light and dark sets of Material 3 colour-role values. Most are built through ColorSolid, which
 * takes a 24-bit RGB value and makes it fully opaque. A few use the Color(red, green, blue)
 * constructor, whose alpha also defaults to opaque. Top-level initializers run from top to bottom,
 * so ColorSolid and any colour that another one aliases must stay declared above the code that
 * uses them.
 */
package uk.co.norviria.pcitsabridge.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * _               _
 * | |__   __ _ ___(_) ___ ___
 * | '_ \ / _` / __| |/ __/ __|
 * | |_) | (_| \__ \ | (__\__ \
 * |_.__/ \__,_|___/_|\___|___/
 */
// Builds an opaque colour from a 0xRRGGBB value
val ColorSolid: (Int) -> Color = { value: Int -> Color(0xFF000000L + value) }
/**
 * ColorSolid adds the alpha byte in front of the value, so 0xF7F2F2 becomes 0xFFF7F2F2. Values
 * passed in must fit in 0..0xFFFFFF, because a larger value would carry into the alpha byte.
 */
val WhiteGray = ColorSolid(0xF7F2F2)

val LightGray = ColorSolid(0xE7E2E2)
val LighterGray = ColorSolid(0xded8d8)
val MediumGray = ColorSolid(0xd3caca)
val DarkerGray = ColorSolid(0x9d9999)
val VeryDarkGray = ColorSolid(0x646161)
val BlackGray = ColorSolid(0x020202)
val DarkGreen = ColorSolid(0x028002)

val Amber = ColorSolid(0xD18B0B)
/**
 * Each component is in 0..255, so this gives the same opaque result as ColorSolid(0x71E070).
 */
val PaleGreen = Color(0x71, 0xE0, 0x70)
val PaleRed = Color(0xFF, 0x8A, 0x73)

val Red = Color(0xFF, 0x26, 0x0F)
val DarkRed = Color(0xA8, 0x03, 0x05)
/**
 * This has the same value as the two scrim colours below.
 */
val Black = Color(0x00, 0x00, 0x00)

val md_theme_light_primary = ColorSolid(0x984062)
val md_theme_light_onPrimary = ColorSolid(0xFFFFFF)
val md_theme_light_primaryContainer = ColorSolid(0xFFD9E2)
val md_theme_light_onPrimaryContainer = ColorSolid(0x3E001E)
val md_theme_light_secondary = ColorSolid(0x74565F)
val md_theme_light_onSecondary = ColorSolid(0xFFFFFF)
val md_theme_light_secondaryContainer = ColorSolid(0xFFD9E2)
val md_theme_light_onSecondaryContainer = ColorSolid(0x2B151C)
val md_theme_light_tertiary = ColorSolid(0x7C5635)
val md_theme_light_onTertiary = ColorSolid(0xFFFFFF)
val md_theme_light_tertiaryContainer = ColorSolid(0xFFDCC2)
val md_theme_light_onTertiaryContainer = ColorSolid(0x2E1500)
val md_theme_light_error = ColorSolid(0xBA1A1A)
val md_theme_light_errorContainer = ColorSolid(0xFFDAD6)
val md_theme_light_onError = ColorSolid(0xFFFFFF)
val md_theme_light_onErrorContainer = ColorSolid(0x410002)
val md_theme_light_background = ColorSolid(0xFFFBFF)
val md_theme_light_onBackground = ColorSolid(0x201A1B)
val md_theme_light_surface = ColorSolid(0xFFFBFF)
val md_theme_light_onSurface = ColorSolid(0x201A1B)
val md_theme_light_surfaceVariant = ColorSolid(0xf2dde2)
val md_theme_light_onSurfaceVariant = ColorSolid(0x514347)
val md_theme_light_outline = ColorSolid(0x837377)
val md_theme_light_inverseOnSurface = ColorSolid(0xFAEEEF)
val md_theme_light_inverseSurface = ColorSolid(0x352F30)
val md_theme_light_inversePrimary = ColorSolid(0xFFB0C9)
/**
 * This aliases the primary value, so changing primary also changes the tint.
 */
val md_theme_light_surfaceTint = md_theme_light_primary
val md_theme_light_outlineVariant = ColorSolid(0xD5C2C6)
val md_theme_light_scrim = ColorSolid(0x000000)

/**
 * The dark set swaps primary and inversePrimary with the light set. Dark primary 0xFFB0C9 is the
 * light inversePrimary, and dark inversePrimary 0x984062 is the light primary.
 */
val md_theme_dark_primary = ColorSolid(0xFFB0C9)
val md_theme_dark_onPrimary = ColorSolid(0x5E1133)
val md_theme_dark_primaryContainer = ColorSolid(0x7B294A)
val md_theme_dark_onPrimaryContainer = ColorSolid(0xFFD9E2)
val md_theme_dark_secondary = ColorSolid(0xE2BDC7)
val md_theme_dark_onSecondary = ColorSolid(0x422931)
val md_theme_dark_secondaryContainer = ColorSolid(0x5A3F47)
val md_theme_dark_onSecondaryContainer = ColorSolid(0xFFD9E2)
val md_theme_dark_tertiary = ColorSolid(0xEFBD94)
val md_theme_dark_onTertiary = ColorSolid(0x48290C)
val md_theme_dark_tertiaryContainer = ColorSolid(0x623F20)
val md_theme_dark_onTertiaryContainer = ColorSolid(0xFFDCC2)
val md_theme_dark_error = ColorSolid(0xFFB4AB)
val md_theme_dark_errorContainer = ColorSolid(0x93000A)
val md_theme_dark_onError = ColorSolid(0x690005)
val md_theme_dark_onErrorContainer = ColorSolid(0xffdad6)
val md_theme_dark_background = ColorSolid(0x201A1B)
val md_theme_dark_onBackground = ColorSolid(0xEBE0E1)
val md_theme_dark_surface = ColorSolid(0x201A1B)
val md_theme_dark_onSurface = ColorSolid(0xEBE0E1)
val md_theme_dark_surfaceVariant = ColorSolid(0x514347)
val md_theme_dark_onSurfaceVariant = ColorSolid(0xD5C2C6)
val md_theme_dark_outline = ColorSolid(0x9E8C90)
val md_theme_dark_inverseOnSurface = ColorSolid(0x201A1B)
val md_theme_dark_inverseSurface = ColorSolid(0xEBE0E1)
val md_theme_dark_inversePrimary = ColorSolid(0x984062)
/**
 * This aliases dark primary in the same way as the light tint.
 */
val md_theme_dark_surfaceTint = md_theme_dark_primary
val md_theme_dark_outlineVariant = ColorSolid(0x514347)
val md_theme_dark_scrim = ColorSolid(0x000000)
