/*
 * Zero-argument action forwarding to viewModel.closePhoto(), for the photo dialog's dismiss and
 * close.
 */
package ru.jalrevia.warehouse

internal class ClosePhotoCommand(private val viewModel: WarehouseViewModel) : () -> Unit { override fun invoke() = viewModel.closePhoto() }
