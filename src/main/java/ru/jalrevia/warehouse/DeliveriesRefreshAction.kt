/*
 * Wraps the view model's delivery refresh as a callable no-argument function.
 */
package ru.jalrevia.warehouse

internal class DeliveriesRefreshAction(
    private val viewModel: WarehouseViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.refreshDeliveries()
    }
}
