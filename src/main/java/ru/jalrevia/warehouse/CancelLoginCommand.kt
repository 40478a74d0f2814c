/*
 * Zero-argument action forwarding to viewModel.cancelLogin(), for the login screen's back and
 * return buttons.
 */
package ru.jalrevia.warehouse

internal class CancelLoginCommand(private val viewModel: WarehouseViewModel) : () -> Unit { override fun invoke() = viewModel.cancelLogin() }
