/*
 * Four dp spacing steps, from 4 to 24, shared by Compose layouts.
 */
package ru.jalrevia.warehouse

import androidx.compose.ui.unit.dp

/** Shared spacing values. */
object WarehouseSpacing {
  val caption = 4.dp
  val control = 8.dp
  val block = 16.dp
  val section = 24.dp
}
