/*
 * Zero-argument action forwarding to viewModel.back(), for back buttons and the system back
 * handler.
 */
package ru.jalrevia.warehouse

internal class BackCommand(private val viewModel: WarehouseViewModel) : () -> Unit { override fun invoke() = viewModel.back() }
