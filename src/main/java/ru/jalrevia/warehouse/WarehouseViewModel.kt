package ru.jalrevia.warehouse

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class WarehouseViewModel(application: Application) : AndroidViewModel(application) {
    private var authenticationEpoch: Long = 0
    private var authenticationJob: Job? = null
    private var operationJob: Job? = null
    private val api = WarehouseApi()
    private val cache = CacheDatabase(application)
    private val credentials = CredentialsStore(application)
    private val saved = credentials.read()
    /**
     * A saved session is restored only when the record is valid and both token and base URL are
     * non-blank; otherwise the app opens on Login.
     */
    private val savedSession = saved
        .takeIf { it.isValid() && it.token.isNotBlank() && it.baseUrl.isNotBlank() }
        ?.let {
            Session(
                baseUrl = it.baseUrl,
                token = it.token,
                username = it.username,
                // Without a stored expiry the session is kept for a day after it was saved.
                expiresAtMillis = it.expiresAtMillis?.takeIf { expiry -> expiry > 0L }
                    ?: (it.savedAtMillis + 24 * 60 * 60_000L),
            )
        }
    private var pendingPassword: String = ""
    /**
     * The cache is scoped by base URL, so each server keeps its own cached data and sync time.
     */
    private val initialScope = scope(saved.baseUrl)

    private val _state = MutableStateFlow(
        WarehouseUiState(
            screen = if (savedSession == null) Screen.Login else Screen.Home,
            session = savedSession,
            serverOption = saved.serverOption,
            savedUsername = saved.username,
            savedPassword = saved.password,
            lastSync = formatSync(cache.meta(initialScope, "last_sync")),
        ),
    )
    val state: StateFlow<WarehouseUiState> = _state.asStateFlow()

    init {
        loadCachedState(initialScope)
        // A restored session is refreshed at start, since its token may have expired while the app
        // was closed.
        if (savedSession != null) refreshSavedSession()
    }

    fun setServer(option: ServerOption) {
        cancelLogin()
        _state.value = _state.value.copy(serverOption = option)
    }

    fun clearMessage() {
        _state.value = _state.value.copy(error = null)
    }

    fun navigate(screen: Screen) {
        _state.value = _state.value.copy(screen = screen, error = null, searchResults = emptyList())
        if (screen == Screen.Deliveries && _state.value.online) refreshDeliveries()
        if (screen == Screen.History && _state.value.online) sync()
    }

    fun switchServer(option: ServerOption) {
        // Switching is refused while the current card has unapplied changes, because logout resets
        // the whole state and would drop them.
        if (_state.value.undoActions.isNotEmpty()) {
            _state.value = _state.value.copy(error = "Сначала примените или отмените изменения текущей карточки")
            return
        }
        logout()
        _state.value = _state.value.copy(
            serverOption = option,
            error = "Войдите в выбранный контур",
        )
    }

    fun logout() {
        cancelLogin()
        credentials.logoutKeepCredentials()
        val saved = credentials.read()
        // Logout builds a fresh state, keeping only the chosen server and the remembered username
        // and password.
        _state.value = WarehouseUiState(
            serverOption = _state.value.serverOption,
            savedUsername = saved.username,
            savedPassword = saved.password,
        )
    }

    fun login(username: String, password: String) = runAuthentication {
        val result = api.login(_state.value.serverOption, username.trim(), password)
        handleLoginResult(result, authenticationEpoch)
        // The password is discarded once Home is reached; on a second-factor or enrollment result
        // it is kept for the later save.
        if (_state.value.screen == Screen.Home) pendingPassword = ""
    }

    fun sendLoginCode(method: MfaMethod) = runAuthentication {
        val challenge = _state.value.loginChallenge ?: error("Начните вход заново")
        val notice = api.sendLoginCode(challenge, method)
        // The code notice and its 30-second resend window are applied only if no cancel or new
        // attempt happened during the request.
        if (it == authenticationEpoch) {
            _state.value = _state.value.copy(
                loginNotice = notice,
                challengeExpiresAt = System.currentTimeMillis() + 30_000L,
            )
        }
    }

    fun verifyLoginCode(method: MfaMethod, code: String) = runAuthentication {
        val challenge = _state.value.loginChallenge ?: error("Начните вход заново")
        handleLoginResult(api.verifyLoginCode(challenge, method, code), it)
    }

    fun cancelLogin() {
        // Bumping the epoch invalidates every in-flight authentication callback, since each
        // compares the epoch it started with against this value.
        authenticationEpoch += 1
        authenticationJob?.cancel()
        operationJob?.cancel()
        pendingPassword = ""
        _state.value = _state.value.copy(
            loginChallenge = null, enrollmentSession = null, challengeExpiresAt = 0L, loading = false,
            loginError = null, loginNotice = null,
        )
    }

    fun clearLoginError() {
        _state.value = _state.value.copy(loginError = null)
    }

    private suspend fun handleLoginResult(result: LoginResult, epoch: Long) {
        // A result that arrives after cancelLogin or a newer attempt bumped the epoch is dropped,
        // so a stale login cannot overwrite the current state.
        if (epoch != authenticationEpoch) return
        when (result) {
            is LoginResult.SecondFactor -> {
                // Stored credentials are reset while a second factor is pending, so a restart
                // cannot resume a half-finished login as a valid session.
                credentials.logoutKeepCredentials()
                _state.value = WarehouseUiState(
                    serverOption = _state.value.serverOption,
                    loading = true,
                    savedUsername = result.challenge.username,
                    loginChallenge = result.challenge,
                )
                return
            }
            is LoginResult.EnrollmentRequired -> {
                pendingPassword = ""
                credentials.logoutKeepCredentials()
                _state.value = WarehouseUiState(
                    serverOption = _state.value.serverOption,
                    loading = true,
                    savedUsername = result.session.username,
                    enrollmentSession = result.session,
                )
                return
            }
            is LoginResult.Authenticated -> Unit
        }
        val session = result.session
        val profile = api.getProfile(session)
        // The epoch is checked again because getProfile suspends and the login may have been
        // cancelled meanwhile.
        if (epoch != authenticationEpoch) return
        // An authenticated session can still require enrollment; it is rerouted through the
        // enrollment branch with the same epoch, so nothing is saved before enrollment.
        if (profile.optBoolean("mfa_enrollment_required")) {
            handleLoginResult(LoginResult.EnrollmentRequired(session), epoch)
            return
        }
        // The password is stored only here, after full authentication, and pendingPassword is
        // cleared right after so it does not outlive the login.
        credentials.save(session, pendingPassword, _state.value.serverOption)
        pendingPassword = ""
        _state.value = WarehouseUiState(
            screen = Screen.Home,
            session = session,
            serverOption = _state.value.serverOption,
            online = true,
            loading = true,
            savedUsername = session.username,
        )
        loadCachedState(scope(session.baseUrl))
        syncInternal(session)
    }
}
