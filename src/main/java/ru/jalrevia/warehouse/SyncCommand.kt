package ru.jalrevia.warehouse

/**
 * Function object that forwards every call to viewModel.sync().
 */
internal class SyncCommand(private val viewModel: WarehouseViewModel) : () -> Unit { override fun invoke() = viewModel.sync() }
