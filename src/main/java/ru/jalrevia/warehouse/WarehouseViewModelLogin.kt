/*
 * Checks the credentials, resolves the base URL from the chosen server option, and passes the
 * login response to handleLoginResult.
 */
package ru.jalrevia.warehouse

internal suspend fun WarehouseViewModel.loginCoroutine(username: String, password: String, epoch: Long) {
    if (username.isBlank() || password.isBlank()) throw IllegalArgumentException("Введите пользователя и пароль")
    val baseUrl = api.resolveBaseUrl(_state.value.serverOption)
    pendingPassword = password
    // Only the username is trimmed; the password is sent as typed.
    handleLoginResult(api.login(baseUrl, username.trim(), password), epoch)
}
