/*
 * Defines the app's Compose theme: brand colors, light and dark Material 3 color schemes, corner
 * shapes and type styles. WarehouseTheme picks the dark or light scheme from the system setting
 * unless the caller overrides it. It then sets light status-bar icons on the hosting window and
 * hands the colors, typography and shapes to MaterialTheme for all content.
 */
package ru.jalrevia.warehouse

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat

/**
 * These brand colors are public so screens can use them directly. Of them, only the navy and the
 * two oranges feed the schemes below.
 */
val WarehouseNavy = Color(0xFF142C3C)
val WarehouseOrange = Color(0xFFE86F3B)
val WarehouseOrangeLight = Color(0xFFF18A5F)
val WarehouseSuccess = Color(0xFF2F7D5C)
val WarehouseSuccessDark = Color(0xFF69C695)
val WarehouseOnSuccessDark = Color(0xFF0B2A1C)

/**
 * Roles not set here, such as tertiary, keep the Material 3 light defaults.
 */
private val LightColors = lightColorScheme(
  // Документ и поверхности окон остаются светлыми. Navy остаётся вторичным
  // акцентом, а не фоном.
  primary = WarehouseOrange,
  onPrimary = Color.White,
  primaryContainer = Color(0xFFFFF0E8),
  onPrimaryContainer = Color(0xFF7C2D12),
  secondary = WarehouseNavy,
  onSecondary = Color.White,
  secondaryContainer = Color(0xFFE7EEF1),
  onSecondaryContainer = Color(0xFF233B47),
  background = Color(0xFFF4F6F5),
  onBackground = Color(0xFF16202A),
  surface = Color.White,
  onSurface = Color(0xFF16202A),
  surfaceVariant = Color(0xFFEEF2F3),
  onSurfaceVariant = Color(0xFF697680),
  error = Color(0xFFB42318),
  errorContainer = Color(0xFFFFE1DF),
  onErrorContainer = Color(0xFF7F1D17),
  outline = Color(0xFFDCE2E5),
  outlineVariant = Color(0xFFE9EDEF),
)

// Ночной режим сохраняет оранжевый акцент, но использует тёмные поверхности.
private val DarkColors = darkColorScheme(
  primary = WarehouseOrangeLight,
  onPrimary = Color(0xFF3B1608),
  primaryContainer = Color(0xFF452416),
  onPrimaryContainer = Color(0xFFFFD7C2),
  secondary = Color(0xFF9FC0DD),
  onSecondary = Color(0xFF102A3A),
  secondaryContainer = Color(0xFF253143),
  onSecondaryContainer = Color(0xFFE1E8EF),
  background = Color(0xFF111720),
  onBackground = Color(0xFFE8EDF2),
  surface = Color(0xFF1B2430),
  onSurface = Color(0xFFE8EDF2),
  surfaceVariant = Color(0xFF253143),
  onSurfaceVariant = Color(0xFF97A5B5),
  error = Color(0xFFFFB4AB),
  errorContainer = Color(0xFF5C1A16),
  onErrorContainer = Color(0xFFFFDAD6),
  outline = Color(0xFF354253),
  outlineVariant = Color(0xFF2B3746),
)

/**
 * Large reuses the medium 12 dp radius, so large and medium components get the same corners.
 * extraLarge keeps its default.
 */
private val WarehouseShapes = Shapes(
  extraSmall = RoundedCornerShape(6.dp),
  small = RoundedCornerShape(8.dp),
  medium = RoundedCornerShape(12.dp),
  large = RoundedCornerShape(12.dp),
)

/**
 * Styles without a fontFamily use the default family, and every style not listed keeps its
 * Material 3 default.
 */
private val WarehouseTypography = Typography(
  // Крупные заголовки оставлены serif.
  // Интерфейсный и компактный текст использует платформенный UI-sans.
  headlineMedium = TextStyle(fontFamily = FontFamily.Serif, fontWeight = FontWeight.Medium, fontSize = 30.sp),
  headlineSmall = TextStyle(fontFamily = FontFamily.Serif, fontWeight = FontWeight.Medium, fontSize = 24.sp),
  titleLarge = TextStyle(fontWeight = FontWeight.Bold, fontSize = 20.sp),
  titleMedium = TextStyle(fontWeight = FontWeight.Bold, fontSize = 16.sp),
  labelMedium = TextStyle(fontWeight = FontWeight.Bold, fontSize = 11.sp, letterSpacing = 0.5.sp),
)

/**
 * Callers wrap screen content in this; passing darkTheme overrides the system setting.
 */
@Composable
fun WarehouseTheme(
  darkTheme: Boolean = isSystemInDarkTheme(),
  content: @Composable () -> Unit,
) {
  val colors = if (darkTheme) DarkColors else LightColors
  val view = LocalView.current
  // SideEffect runs after each successful composition, so the window flag is reapplied whenever
  // the theme recomposes.
  SideEffect {
    // Returns without changes when the view's context is not directly an Activity, for example a
    // wrapped context, so no window is touched.
    val window = (view.context as? Activity)?.window ?: return@SideEffect
    // False asks for light icons, which suit dark status bars. It is set the same way in both
    // themes.
    WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = false
  }
  MaterialTheme(
    colorScheme = colors,
    typography = WarehouseTypography,
    shapes = WarehouseShapes,
    content = content,
  )
}
