/*
 * Session callback that passes the login screen's website result to
 * viewModel.acceptWebsiteSession.
 */
package ru.jalrevia.warehouse

internal class AcceptLoginSession(private val viewModel: WarehouseViewModel) : (Session) -> Unit { override fun invoke(session: Session) = viewModel.acceptWebsiteSession(session) }
