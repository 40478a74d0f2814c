package ru.jalrevia.warehouse

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class WarehouseViewModel(application: Application) : AndroidViewModel(application) {
    private val saved = SavedCredentials(application)
    private val _state = MutableStateFlow(
        WarehouseUiState(
            baseUrl = saved.baseUrl,
            username = saved.username,
            session = saved.session,
            online = saved.session != null,
        )
    )
    private var authenticationEpoch: Long = 0
    private var operationJob: Job? = null

    private fun formatSync(value: String?): String? =
        value?.let {
            // An unparsable timestamp yields null instead of throwing.
            runCatching {
                DateTimeFormatter.ofPattern("HH:mm:ss dd.MM.yyyy")
                    .format(Instant.parse(it).atZone(ZoneId.systemDefault()))
            }.getOrNull()
        }

    /**
     * Any base URL containing ":8081" counts as test; everything else is production.
     */
    private fun scope(baseUrl: String): String =
        if (baseUrl.contains(":8081")) "test" else "production"

    private fun currentScope(): String =
        scope(_state.value.session?.baseUrl ?: saved.baseUrl)

    private fun requireSession() =
        _state.value.session ?: error("Требуется авторизация")

    private fun requireCard() =
        _state.value.card ?: error("Карточка не открыта")

    private fun requireOnlineSession() =
        if (_state.value.online) requireSession() else error("Нет связи с сервером. Действие доступно только онлайн.")

    private fun action(block: suspend () -> Unit) = launchBusy {
        requireOnlineSession()
        block()
        // A completed online action proves the server is reachable, so online is restored.
        _state.value = _state.value.copy(online = true)
    }

    private fun launchBusy(block: suspend () -> Unit) {
        // A second operation started while one is running is silently ignored, not queued.
        if (_state.value.busy) return
        // Results of an operation started before a logout or re-login are dropped.
        val epoch = authenticationEpoch
        operationJob = viewModelScope.launch {
            _state.value = _state.value.copy(busy = true, error = null)
            try {
                block()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                if (epoch != authenticationEpoch) return@launch
                // A 401 ends the session: logout runs first, then loginError is set so it survives
                // the state reset logout performs.
                if (error is ApiException && error.status == 401) {
                    logout()
                    _state.value = _state.value.copy(
                        loginError = "Сессия истекла. Войдите снова.",
                    )
                    return@launch
                }
                _state.value = _state.value.copy(
                    online = if (error is IOException) false else _state.value.online,
                    error = error.message ?: "Неизвестная ошибка",
                )
            } finally {
                // busy is cleared only if no logout or re-login happened meanwhile; otherwise the
                // newer session's state owns the flag and must not be reset here.
                if (epoch == authenticationEpoch) _state.value = _state.value.copy(busy = false)
            }
        }
    }

}
