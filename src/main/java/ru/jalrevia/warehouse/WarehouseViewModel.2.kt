package ru.jalrevia.warehouse

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class WarehouseViewModel(
    application: Application,
    private val credentials: CredentialsStore,
) : AndroidViewModel(application) {

    private val api = WarehouseApi()
    private val _state = MutableStateFlow(WarehouseUiState())
    private var pendingPassword = ""
    private var authenticationEpoch = 0L
    private var authenticationJob: Job? = null

    fun acceptWebsiteSession(session: Session?) {
        // A null session from the website is treated as a sign-out.
        if (session == null) {
            logout()
            return
        }
        cancelLogin()
        runAuthentication { epoch ->
            pendingPassword = credentials.read().password
            handleLoginResult(LoginResult.Authenticated(session), epoch)
        }
    }

    private fun runAuthentication(block: suspend (Long) -> Unit) {
        // While an attempt is busy, new requests are ignored rather than queued.
        if (_state.value.busy) return
        // Each attempt gets a new epoch; results of older attempts are ignored.
        val epoch = authenticationEpoch + 1
        authenticationEpoch = epoch
        authenticationJob = viewModelScope.launch {
            _state.value = _state.value.copy(busy = true, loginError = null)
            try {
                block(epoch)
            } catch (error: CancellationException) {
                // Rethrowing keeps a cancelled attempt from being reported as a login failure, and
                // lets cancelLogin and viewModel clearing stop the coroutine.
                throw error
            } catch (error: Exception) {
                // A superseded attempt's failure is dropped, so a stale error never overwrites a
                // newer attempt's state.
                if (epoch == authenticationEpoch) {
                    // An expired challenge or a rejected code drops the challenge and the remembered password.
                    val challenge = _state.value.loginChallenge
                    val resetChallenge = (challenge != null && challenge.isExpired()) ||
                        (error is ApiException && error.status == 400)
                    if (resetChallenge) pendingPassword = ""
                    val message = when (error) {
                        is IOException -> "Нет связи с сервером. Проверьте подключение и повторите вход."
                        else -> error.message ?: "Не удалось войти"
                    }
                    // A network error or a 401 marks the app offline. The banner message is shown
                    // only off the login screen, while loginError always carries it.
                    _state.value = _state.value.copy(
                        online = if (
                            error is IOException || (error is ApiException && error.status == 401)
                        ) false else _state.value.online,
                        errorMessage = message.takeIf { _state.value.screen != Screen.Login },
                        loginChallenge = if (resetChallenge) null else _state.value.loginChallenge,
                        loginError = message,
                        codeRetryAtMillis = (error as? ApiException)
                            ?.retryAfterSeconds
                            ?.takeIf { it > 0 }
                            ?.let { System.currentTimeMillis() + it * 1_000 }
                            ?: _state.value.codeRetryAtMillis,
                    )
                }
            } finally {
                // Only the current attempt clears busy. A superseded attempt leaves the flag to
                // the newer one.
                if (epoch == authenticationEpoch) _state.value = _state.value.copy(busy = false)
            }
        }
    }

    fun sync() {
        launchBusy {
            val session = requireSession()
            syncInternal(session)
            _state.value = _state.value.copy(
                online = true,
                errorMessage = "Офлайн-база и история обновлены",
            )
        }
    }

    private fun refreshSavedSession() {
        launchBusy {
            try {
                val session = requireSession()
                val user = api.getProfile(session)
                if (user.optBoolean("mfa_enrollment_required")) {
                    credentials.logoutKeepCredentials()
                    // The state is rebuilt from scratch, keeping only the server option, the
                    // username and the session needed for enrollment.
                    _state.value = WarehouseUiState(
                        serverOption = _state.value.serverOption,
                        username = session.username,
                        enrollmentSession = session,
                    )
                    return@launchBusy
                }
                _state.value = _state.value.copy(
                    screen = Screen.Home,
                    session = session,
                    online = true,
                )
                // Cached data is loaded before syncing, so the home screen has content even if the
                // sync then fails.
                loadCachedState(scope(session.baseUrl))
                syncInternal(session)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                when {
                    error is ApiException && error.status == 401 -> {
                        logout()
                        // This is set after logout() so the message lands on the state logout
                        // leaves behind.
                        _state.value = _state.value.copy(loginError = "Сессия истекла или защита входа изменена. Войдите снова.")
                    }
                    // With no connection the user still reaches Home with the saved base, but
                    // offline.
                    error is IOException -> _state.value = _state.value.copy(
                        screen = Screen.Home,
                        online = false,
                        errorMessage = "Нет связи: доступна сохранённая база, действия заблокированы",
                    )
                    else -> _state.value = _state.value.copy(
                        online = false,
                        errorMessage = error.message ?: "Не удалось проверить сессию",
                    )
                }
            }
        }
    }

}
