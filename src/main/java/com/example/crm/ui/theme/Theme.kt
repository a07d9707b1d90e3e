/*
 * Defines the app's brand and neutral colors, a light and a dark Material 3 color scheme, and a
 * type scale. CrmTheme applies them to a composable tree through MaterialTheme. The brand colors
 * are public, and other UI code, such as the label maps, uses them directly. Which scheme is used
 * depends only on the darkTheme argument, which defaults to the system dark-mode setting when
 * callers pass nothing.
 */
package com.example.crm.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// 品牌色
val BrandIndigo = Color(0xFF4F46E5)
val BrandIndigoDark = Color(0xFF4338CA)
val BrandSky = Color(0xFF0EA5E9)
val BrandEmerald = Color(0xFF10B981)
val BrandAmber = Color(0xFFF59E0B)
val BrandRose = Color(0xFFEC4899)

// 中性色（浅色主题基调）
val TextPrimary = Color(0xFF101828)
/**
 * These neutral tones feed the text, surfaceVariant and outline roles of the light scheme only.
 * The dark scheme does not reuse them.
 */
val TextSecondary = Color(0xFF475467)
val TextMuted = Color(0xFF98A2B3)
val SurfaceTint = Color(0xFFF8F9FC)
val Hairline = Color(0xFFEAECF0)

/**
 * Each brand hue becomes a role with white content on it. Its container is paired with a pale tint
 * and a darker on-container color.
 */
private val LightColors = lightColorScheme(
    primary = BrandIndigo,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFEEF2FF),
    onPrimaryContainer = Color(0xFF3730A3),
    secondary = BrandSky,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFE0F2FE),
    onSecondaryContainer = Color(0xFF075985),
    tertiary = BrandEmerald,
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFD1FAE5),
    onTertiaryContainer = Color(0xFF065F46),
    background = Color.White,
    onBackground = TextPrimary,
    surface = Color.White,
    onSurface = TextPrimary,
    surfaceVariant = SurfaceTint,
    onSurfaceVariant = TextSecondary,
    error = Color(0xFFD92D20),
    onError = Color.White,
    outline = Hairline,
    outlineVariant = Hairline,
)

/**
 * Roles left out here, such as error and the secondary and tertiary containers, take
 * darkColorScheme's default values, not the light scheme's.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFFA5B4FC),
    onPrimary = Color(0xFF1E1B4B),
    primaryContainer = Color(0xFF312E81),
    onPrimaryContainer = Color(0xFFE0E7FF),
    secondary = Color(0xFF7DD3FC),
    onSecondary = Color(0xFF082F49),
    tertiary = Color(0xFF6EE7B7),
    onTertiary = Color(0xFF022C22),
    background = Color(0xFF0F1115),
    onBackground = Color(0xFFE6E8EC),
    surface = Color(0xFF171A1F),
    onSurface = Color(0xFFE6E8EC),
    surfaceVariant = Color(0xFF1F232A),
    onSurfaceVariant = Color(0xFFB3B8C2),
    outline = Color(0xFF2A2F38),
    outlineVariant = Color(0xFF2A2F38),
)

/**
 * Text styles not listed here keep the Material 3 defaults from Typography.
 */
private val AppTypography = Typography(
    headlineSmall = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 24.sp, lineHeight = 32.sp),
    titleLarge = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 20.sp, lineHeight = 28.sp),
    titleMedium = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 17.sp, lineHeight = 24.sp),
    titleSmall = TextStyle(fontWeight = FontWeight.Medium, fontSize = 15.sp, lineHeight = 22.sp),
    bodyLarge = TextStyle(fontWeight = FontWeight.Normal, fontSize = 16.sp, lineHeight = 24.sp),
    bodyMedium = TextStyle(fontWeight = FontWeight.Normal, fontSize = 15.sp, lineHeight = 22.sp),
    bodySmall = TextStyle(fontWeight = FontWeight.Normal, fontSize = 13.sp, lineHeight = 18.sp),
    labelLarge = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 15.sp, lineHeight = 20.sp),
    labelMedium = TextStyle(fontWeight = FontWeight.Medium, fontSize = 13.sp, lineHeight = 18.sp),
    labelSmall = TextStyle(fontWeight = FontWeight.Medium, fontSize = 12.sp, lineHeight = 16.sp),
)

/**
 * CRM 移动端主题。默认跟随系统浅/深色。
 */
@Composable
fun CrmTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Only the color scheme switches with darkTheme. Typography is the same object in both modes.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        typography = AppTypography,
        content = content,
    )
}
