/*
 * Lists the three theme choices, each carrying a Russian display title.
 */
package ru.jalrevia.warehouse

enum class ThemeMode(val title: String) { AUTO("Автоматически"), LIGHT("Светлая"), DARK("Тёмная") }
