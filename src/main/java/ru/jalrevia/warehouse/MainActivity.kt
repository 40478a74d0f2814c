package ru.jalrevia.warehouse

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * The theme mode lives in this activity's state and its own prefs file, not in the view model.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) = super.onCreate(savedInstanceState).also {
        setContent {
            val viewModel = viewModel<WarehouseViewModel>()
            val state by viewModel.state.collectAsStateWithLifecycle()
            val systemDark = isSystemInDarkTheme()
            val prefs = remember { getSharedPreferences("warehouse-ui", MODE_PRIVATE) }
            // Read once per composition; later changes go through setMode.
            val initialMode = remember {
                // An unknown stored name yields null and falls through to the checks below.
                prefs.getString("theme_mode", null)?.let { runCatching { ThemeMode.valueOf(it) }.getOrNull() }
                    ?: if (prefs.contains("dark_theme")) {
                        // With no valid theme_mode, a stored dark_theme flag picks DARK or LIGHT;
                        // with neither, AUTO.
                        if (prefs.getBoolean("dark_theme", systemDark)) ThemeMode.DARK else ThemeMode.LIGHT
                    } else ThemeMode.AUTO
            }
            var mode by remember { mutableStateOf(initialMode) }
            val dark = when (mode) {
                ThemeMode.AUTO -> systemDark
                ThemeMode.LIGHT -> false
                ThemeMode.DARK -> true
            }
            // Keyed on prefs so the same lambda instance is passed down across recompositions.
            val setMode = remember(prefs) {
                { value: ThemeMode ->
                    mode = value
                    // apply() writes in the background; the UI already uses the new mode.
                    prefs.edit().putString("theme_mode", value.name).apply()
                }
            }
            WarehouseTheme(dark) { WarehouseApp(state, viewModel, this, mode, setMode) }
        }
    }
}
