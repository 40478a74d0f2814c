/*
 * Drives a warehouse equipment app through one immutable UI state held in a state flow, which is
 * either copied with changes or rebuilt. Sign-in runs through runAuthentication and
 * handleLoginResult. It may stop at a second-factor challenge or an enrollment session; on success
 * it saves the credentials, shows cached lists and runs a full sync. syncInternal replaces every
 * cached collection for the server scope, and applyCachedState then rebuilds the sorted lists in
 * state from that cache, so offline screens read the same data. Editing actions go through action
 * and launchBusy, which skip starting while busy, require the online flag and turn failures into
 * messages. Card edits record undo steps that undoAll reverts newest first.
 */
package ru.jalrevia.warehouse

import android.app.Application
import android.content.ContentResolver
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class WarehouseViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Counter that each job compares with the value it captured when it started. runAuthentication
     * and cancelLogin increase it, so an older job skips its error reporting and its busy reset.
     * Example: a login started at epoch 3 is cancelled, which makes the epoch 4; its later failure
     * writes nothing to state.
     */
    private var authenticationEpoch: Long = 0
    /**
     * Handles of the last login job and the last busy operation, and cancelLogin cancels both. A
     * new launch overwrites the handle without cancelling the job it held before.
     */
    private var authenticationJob: Job? = null
    private var operationJob: Job? = null
    internal val api = WarehouseApi()
    internal val cache = CacheDatabase(application)
    private val credentials = CredentialsStore(application)
    /**
     * Credentials are read once at construction. logout and acceptWebsiteSession call
     * credentials.read() again, and currentScope falls back to this base URL when no session is
     * set.
     */
    private val saved = credentials.read()
    /**
     * A stored session is restored only when the record passes isValid and both the token and the
     * base URL are non-blank. Otherwise it is null and the first screen is Login.
     */
    private val savedSession = saved
        .takeIf { it.isValid() && it.token.isNotBlank() && it.baseUrl.isNotBlank() }
        ?.let {
            // Worked example: savedAtMillis = 1_000 with a stored expiry of 0 gives
            // expiresAtMillis = 1_000 + 86_400_000 = 86_401_000.
            Session(
                baseUrl = it.baseUrl,
                token = it.token,
                username = it.username,
                // Without a stored expiry the session is kept for a day after it was saved.
                expiresAtMillis = it.expiresAtMillis.takeIf { expiry -> expiry > 0L }
                    ?: (it.savedAtMillis + 24 * 60 * 60_000L),
            )
        }
    /**
     * Holds the password between the first login step and credentials.save in handleLoginResult.
     * It is cleared on cancel, on enrollment, when a challenge is reset and right after saving.
     */
    internal var pendingPassword: String = ""
    /**
     * Cache scope for the initial state, taken from the saved base URL even when no session was
     * restored.
     */
    private val initialScope = scope(saved.baseUrl)
    /** The pseudo model id the receipt screen offers for planned equipment. */
    val plannedModelId = "planned"

    /**
     * Internal, so it is writable from the whole module. The start screen is Home only when a
     * session was restored. lastSync is read from the initial scope's cache metadata and is null
     * when absent or unparseable.
     */
    internal val _state = MutableStateFlow(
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

    /**
     * Shows cached lists at once, then checks a restored session against the server in the
     * background. This has to run after _state exists, because applyCachedState copies it.
     */
    init {
        loadCachedState(initialScope)
        if (savedSession != null) refreshSavedSession()
    }

    /**
     * cancelLogin bumps the epoch and cancels the login job before the option changes, so a
     * pending login result that checks the epoch is dropped.
     */
    fun setServer(option: ServerOption) {
        cancelLogin()
        _state.value = _state.value.copy(serverOption = option)
    }

    fun clearMessage() {
        _state.value = _state.value.copy(message = null)
    }

    /**
     * Every navigation clears the message and the search results. Deliveries also refreshes
     * pending deliveries and History runs a full sync, each only while online.
     */
    fun navigate(screen: Screen) {
        _state.value = _state.value.copy(screen = screen, message = null, searchResults = emptyList())
        if (screen == Screen.Deliveries && _state.value.online) refreshDeliveries()
        if (screen == Screen.History && _state.value.online) sync()
    }

    /**
     * Refused while undo steps are recorded for the open card. Otherwise it logs out and then
     * stores the chosen option, with a prompt to sign in.
     */
    fun switchServer(option: ServerOption) {
        if (_state.value.undoActions.isNotEmpty()) {
            _state.value = _state.value.copy(message = "Сначала примените или отмените изменения текущей карточки")
            return
        }
        logout()
        _state.value = _state.value.copy(
            serverOption = option,
            message = "Войдите в выбранный контур",
        )
    }

    /**
     * cancelLogin invalidates running jobs and clears the challenge, and the store logs out while
     * keeping credentials. The whole state is then replaced by a fresh one that keeps only the
     * server option and the re-read saved username and password.
     */
    fun logout() {
        cancelLogin()
        credentials.logoutKeepCredentials()
        val saved = credentials.read()
        _state.value = WarehouseUiState(
            serverOption = _state.value.serverOption,
            savedUsername = saved.username,
            savedPassword = saved.password,
        )
    }

    /**
     * Runs loginCoroutine under a new epoch. The pending password is cleared afterwards only if
     * the attempt reached Home; otherwise it is kept.
     */
    fun login(username: String, password: String) = runAuthentication {
        loginCoroutine(username, password, it)
        if (_state.value.screen == Screen.Home) pendingPassword = ""
    }

    /**
     * Needs an active challenge. On success it stores the server notice and blocks resending for
     * 30 seconds, e.g. a send at 1_000_000 ms sets codeRetryAtMillis to 1_030_000. The epoch check
     * skips this update if the attempt was cancelled in the meantime.
     */
    fun sendLoginCode(method: MfaMethod) = runAuthentication {
        val challenge = _state.value.loginChallenge ?: error("Начните вход заново")
        val notice = api.sendLoginCode(challenge, method)
        if (it == authenticationEpoch) {
            _state.value = _state.value.copy(
                codeDeliveryMessage = notice,
                codeRetryAtMillis = System.currentTimeMillis() + 30_000L,
            )
        }
    }

    /**
     * Sends the code for the current challenge and hands the result to handleLoginResult with this
     * attempt's epoch.
     */
    fun verifyLoginCode(method: MfaMethod, code: String) = runAuthentication {
        val challenge = _state.value.loginChallenge ?: error("Начните вход заново")
        handleLoginResult(api.verifyLoginCode(challenge, method, code), it)
    }

    /**
     * Invalidates every running login and operation. The epoch bump makes their late errors be
     * ignored, and both jobs are cancelled. Clearing busy here makes the login form usable again
     * at once.
     */
    fun cancelLogin() {
        authenticationEpoch += 1
        authenticationJob?.cancel()
        operationJob?.cancel()
        pendingPassword = ""
        _state.value = _state.value.copy(
            loginChallenge = null, enrollmentSession = null, codeRetryAtMillis = 0L, busy = false,
            loginError = null, codeDeliveryMessage = null,
        )
    }

    fun clearLoginError() {
        _state.value = _state.value.copy(loginError = null)
    }

    /**
     * Common end of the login paths. The epoch is checked on entry and again after the profile
     * request, because the attempt may be cancelled while that request runs. Second-factor and
     * enrollment results replace the state and return; only Authenticated goes on to the profile
     * check, the credential save and the first sync.
     */
    internal suspend fun handleLoginResult(result: LoginResult, epoch: Long) {
        if (epoch != authenticationEpoch) return
        when (result) {
            is LoginResult.SecondFactor -> {
                credentials.logoutKeepCredentials()
                // busy stays true in the new state. runAuthentication's finally clears it if this
                // epoch is still current.
                _state.value = WarehouseUiState(
                    serverOption = _state.value.serverOption,
                    busy = true,
                    savedUsername = result.challenge.username,
                    loginChallenge = result.challenge,
                )
                return
            }
            is LoginResult.EnrollmentRequired -> {
                // Enrollment keeps no password: it is cleared before the stored session is reset.
                pendingPassword = ""
                credentials.logoutKeepCredentials()
                _state.value = WarehouseUiState(
                    serverOption = _state.value.serverOption,
                    busy = true,
                    savedUsername = result.session.username,
                    enrollmentSession = result.session,
                )
                return
            }
            is LoginResult.Authenticated -> Unit
        }
        val session = result.session
        val profile = api.getProfile(session)
        if (epoch != authenticationEpoch) return
        // A profile that still requires enrollment reroutes to the enrollment branch with the same
        // epoch, even after a full login.
        if (profile.optBoolean("mfa_enrollment_required")) {
            handleLoginResult(LoginResult.EnrollmentRequired(session), epoch)
            return
        }
        // Saves whatever pendingPassword holds. For a website session that is the password already
        // in the store.
        credentials.save(session, pendingPassword, _state.value.serverOption)
        pendingPassword = ""
        // The new state starts on Home, online and busy. Cached lists for the session's scope are
        // shown before syncInternal replaces them, and runAuthentication's finally clears busy
        // afterwards.
        _state.value = WarehouseUiState(
            screen = Screen.Home,
            session = session,
            serverOption = _state.value.serverOption,
            online = true,
            busy = true,
            savedUsername = session.username,
        )
        loadCachedState(scope(session.baseUrl))
        syncInternal(session)
    }

    /**
     * A null session from the website means sign-out. Otherwise the attempt in flight is cancelled
     * first, which also clears busy so runAuthentication is not skipped.
     */
    fun acceptWebsiteSession(session: Session?) {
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

    /**
     * Skipped while busy. The block runs with its own epoch. Failures other than cancellation
     * change state only if that epoch is still current, and the finally clears busy under the same
     * check, so a newer attempt's busy flag is left alone.
     */
    private fun runAuthentication(block: suspend (Long) -> Unit) {
        if (_state.value.busy) return
        // Each attempt gets a new epoch; results of older attempts are ignored.
        val epoch = authenticationEpoch + 1
        authenticationEpoch = epoch
        authenticationJob = viewModelScope.launch {
            // busy is set inside the coroutine, so it is true only after launch has already
            // returned.
            _state.value = _state.value.copy(busy = true, loginError = null)
            try {
                block(epoch)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (epoch == authenticationEpoch) {
                    // An expired challenge or a rejected code drops the challenge and the remembered password.
                    val challenge = _state.value.loginChallenge
                    // Example: a 400 response, or any failure once the challenge has expired, sets
                    // resetChallenge. The challenge and the password are then dropped and the user
                    // starts over.
                    val resetChallenge = (challenge != null && challenge.isExpired()) ||
                        (error is ApiException && error.status == 400)
                    if (resetChallenge) pendingPassword = ""
                    val message = when (error) {
                        is IOException -> "Нет связи с сервером. Проверьте подключение и повторите вход."
                        else -> error.message ?: "Не удалось войти"
                    }
                    // IOException and 401 mark the app offline; other errors keep the online flag.
                    // The general message is set only when not on the Login screen, while
                    // loginError is always set. A positive retryAfterSeconds moves the retry time,
                    // e.g. 45 gives now + 45_000 ms; otherwise the earlier retry time stays.
                    _state.value = _state.value.copy(
                        online = if (
                            error is IOException || (error is ApiException && error.status == 401)
                        ) false else _state.value.online,
                        message = message.takeIf { _state.value.screen != Screen.Login },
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
                if (epoch == authenticationEpoch) _state.value = _state.value.copy(busy = false)
            }
        }
    }

    /**
     * Full sync through launchBusy. It needs a session but not the online flag, and sets online to
     * true after it succeeds.
     */
    fun sync() {
        launchBusy {
            val session = requireSession()
            syncInternal(session)
            _state.value = _state.value.copy(
                online = true,
                message = "Офлайн-база и история обновлены",
            )
        }
    }

    /**
     * Checks a restored session at start with a profile request, followed by a sync. It catches
     * its own errors and handles each case: 401 logs out with a login error, IOException stays on
     * Home offline with the cached base, and anything else marks offline with the error text.
     */
    private fun refreshSavedSession() {
        launchBusy {
            try {
                val session = requireSession()
                val user = api.getProfile(session)
                // An account that must still enroll loses its stored session, and the state
                // switches to the enrollment session.
                if (user.optBoolean("mfa_enrollment_required")) {
                    credentials.logoutKeepCredentials()
                    _state.value = WarehouseUiState(
                        serverOption = _state.value.serverOption,
                        savedUsername = session.username,
                        enrollmentSession = session,
                    )
                    return@launchBusy
                }
                _state.value = _state.value.copy(
                    screen = Screen.Home,
                    session = session,
                    online = true,
                )
                loadCachedState(scope(session.baseUrl))
                syncInternal(session)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                when {
                    error is ApiException && error.status == 401 -> {
                        logout()
                        _state.value = _state.value.copy(loginError = "Сессия истекла или защита входа изменена. Войдите снова.")
                    }
                    error is IOException -> _state.value = _state.value.copy(
                        screen = Screen.Home,
                        online = false,
                        message = "Нет связи: доступна сохранённая база, действия заблокированы",
                    )
                    else -> _state.value = _state.value.copy(
                        online = false,
                        message = error.message ?: "Не удалось проверить сессию",
                    )
                }
            }
        }
    }

    /**
     * Input that cannot be parsed shows at most its first 80 trimmed characters, or a no-data
     * message when blank. A parsed code opens the item together with its database id.
     */
    fun openQr(raw: String) {
        val parsed = QrParser.parse(raw)
        if (parsed == null) {
            val shortRaw = raw.trim().take(80)
            _state.value = _state.value.copy(message = if (shortRaw.isBlank()) "QR-код прочитан без данных" else "Неподдерживаемый QR: $shortRaw")
            return
        }
        openEquipment(parsed.equipmentId, parsed.databaseId)
    }
    /**
     * Appends ": reason" only when the reason is non-blank.
     */
    fun scanFailed(reason: String?) {
        val suffix = reason?.takeIf(String::isNotBlank)?.let { ": $it" }.orEmpty()
        _state.value = _state.value.copy(message = "Сканер не смог прочитать QR$suffix")
    }
    /**
     * Local lookup only. The parsed QR equipment id, or the trimmed text when it is not a QR, is
     * matched against the item id. The trimmed text is also matched against serial and inventory
     * numbers, all ignoring case. Returns the first match or null.
     */
    fun findCachedEquipment(raw: String): EquipmentListItem? {
        val text = raw.trim()
        val targetId = QrParser.parse(text)?.equipmentId ?: text
        return _state.value.equipment.firstOrNull {
            it.id.equals(targetId, true) ||
                it.serialNumber.equals(text, true) ||
                it.inventoryNumber.equals(text, true)
        }
    }
    /**
     * Three paths: blank input only shows a hint, text that parses as a UUID or a QR opens that
     * item directly, and anything else runs a text search.
     */
    fun searchEquipment(raw: String) {
        val query = raw.trim()
        if (query.isBlank()) {
            _state.value = _state.value.copy(message = "Введите название, серийный, инвентарный номер, UUID или QR-ссылку")
            return
        }
        // UUID.fromString throws on other text, and runCatching turns that into null. The
        // normalized string form is used as the id.
        val uuid = runCatching { UUID.fromString(query).toString() }.getOrNull()
        val parsed = QrParser.parse(query)
        if (uuid == null && parsed == null) {
            launchBusy {
                _state.value = _state.value.copy(searchResults = emptyList(), scannedDatabaseId = null)
                val scope = currentScope()
                // Offline candidates are the cache search hits plus state items whose model name
                // or subtitle contains the query. These are fetched back as full JSON, and
                // duplicates by id are dropped.
                val cachedMatches = cache.searchEquipment(scope, query) +
                    _state.value.equipment.filter {
                        it.modelName.contains(query, true) || it.subtitle.contains(query, true)
                    }.mapNotNull { cache.get(scope, "equipment", it.id) }
                val cached = cachedMatches.distinctBy { it.getString("id") }
                val session = _state.value.session
                // Online search falls back to the cached matches when the request fails
                val found = if (_state.value.online && session != null) {
                    // Only a failed request falls back. A successful empty server answer is used
                    // as is, and the cached matches are then not shown.
                    runCatching { api.searchEquipment(session, query) }.getOrElse { cached }
                } else cached
                val unique = found.distinctBy { it.getString("id") }
                // No match ends as an error message through launchBusy, one match opens that card
                // directly, and several fill searchResults, e.g. 3 matches report a count of 3.
                if (unique.isEmpty()) throw IllegalStateException("Оборудование «$query» не найдено")
                if (unique.size == 1) loadEquipment(unique.single().getString("id")) else _state.value = _state.value.copy(searchResults = unique.map(::makeListItem), message = "Найдено вариантов: ${unique.size}")
            }
            return
        }
        // parsed is non-null whenever uuid is null here, since the case where both are null
        // returned above.
        openEquipment(uuid ?: parsed!!.equipmentId, parsed?.databaseId)
    }
    /**
     * By default it keeps the database id of the last scan. Search results are cleared before the
     * card loads.
     */
    fun openEquipment(id: String, scannedDatabaseId: String? = _state.value.scannedDatabaseId) {
        launchBusy {
            _state.value = _state.value.copy(
                scannedDatabaseId = scannedDatabaseId,
                searchResults = emptyList(),
            )
            loadEquipment(id)
        }
    }

    /**
     * Tries the server when online with a session and caches the answer. Any failure falls back to
     * the cached copy, and the call fails only if neither exists. The state then shows the card,
     * appends the optional change, and keeps online true after a server answer. A given
     * successMessage wins; otherwise the offline note appears only when the server copy is
     * missing. Photos load last with the same online result.
     */
    private suspend fun loadEquipment(id: String, change: ValueChange? = null, successMessage: String? = null) {
        val session = _state.value.session
        val remote = if (session != null && _state.value.online) runCatching { api.getEquipment(session, id) }.getOrNull() else null
        val scope = currentScope()
        if (remote != null) cache.put(scope, "equipment", remote)
        val json = remote ?: cache.get(scope, "equipment", id) ?: error("Карточка не найдена в офлайн-базе. Подключитесь к серверу и выполните синхронизацию.")
        val card = makeCard(json)
        _state.value = _state.value.copy(screen = Screen.Card(id), card = card, online = remote != null || _state.value.online, message = successMessage ?: if (remote == null) "Офлайн: показаны сохранённые данные" else null, changes = if (change == null) _state.value.changes else _state.value.changes + change)
        loadPhotos(id, session, remote != null)
    }

    /**
     * Sends the trimmed serial with the card's version and caches the answer. It records the old
     * value, empty when there was none, as an undo step, then reloads with a change entry.
     * Example: "A1" changed to " B2 " sends "B2" and records A1 → B2.
     */
    fun updateSerial(value: String) = action {
        require(value.isNotBlank()) { "Серийный номер не может быть пустым" }
        val eq = requireCard().equipment
        val oldValue = eq.serialNumber.orEmpty()
        val updated = api.updateSerial(requireOnlineSession(), eq.id, value.trim(), eq.version)
        cache.put(currentScope(), "equipment", updated)
        _state.value = _state.value.copy(card = makeCard(updated))
        pushUndo(UndoAction.Serial(eq.id, oldValue))
        loadEquipment(eq.id, ValueChange("Серийный номер", oldValue, value.trim()), "Серийный номер изменён")
    }

    /**
     * The new location's name comes from the cached locations, with a generic label when it is not
     * listed.
     */
    fun move(locationId: String, reason: String) = action {
        val card = requireCard()
        require(locationId.isNotBlank()) { "Выберите объект" }
        require(reason.isNotBlank()) { "Укажите причину перемещения" }
        val json = api.move(requireOnlineSession(), card.equipment.id, locationId, reason.trim())
        // The movement id from the server answer becomes the undo step that undoAll cancels.
        pushUndo(UndoAction.Movement(json.getString("id")))
        val oldValue = card.locationName ?: ""
        val targetName = _state.value.locations.firstOrNull { it.id == locationId }?.name ?: "Новое местоположение"
        val id = card.equipment.id
        val change = ValueChange("Местоположение", oldValue, targetName)
        val successMessage = "Перемещение выполнено: $targetName"
        loadEquipment(id, change, successMessage)
    }

    /**
     * Valid only while the Dispatch screen is shown, and its equipment id is sent rather than the
     * open card's. After the move a full sync runs, and the card, changes and undo steps are
     * cleared.
     */
    fun dispatch(locationId: String, expectedDestinationId: String?, sender: String, tracking: String, reason: String) = action {
        val shipment = _state.value.screen as? Screen.Dispatch ?: error("Оборудование для выдачи не выбрано")
        require(locationId.isNotBlank()) { "Выберите место выдачи или статус «В пути»" }
        require(reason.isNotBlank()) { "Укажите основание выдачи" }
        api.move(
            requireOnlineSession(),
            shipment.equipmentId,
            locationId,
            reason.trim(),
            expectedDestinationId,
            sender,
            tracking
        )
        syncInternal(requireSession())
        _state.value = _state.value.copy(
            screen = Screen.Home,
            card = null,
            changes = emptyList(),
            undoActions = emptyList(),
            message = "Выдача/отправка зарегистрирована"
        )
    }

    /**
     * The planned pseudo model adds one planned entry and ignores quantity, serials and inventory
     * numbers. Other models send one receipt per unit, with the quantity clamped to 1..100 and
     * unit i paired with serials[i] and inventories[i] or empty text. Example: quantity 3 with two
     * serials sends s1, s2 and an empty serial. A failing final sync is swallowed by runCatching.
     */
    fun createReceipt(modelId: String, locationId: String, quantity: Int, serials: List<String>, inventories: List<String>, comment: String) = action {
        require(modelId.isNotBlank()) { "Выберите модель" }
        require(locationId.isNotBlank()) { "Выберите назначение" }
        val session = requireOnlineSession()
        val locationName = _state.value.locations.firstOrNull { it.id == locationId }?.name ?: "назначение"
        val model = _state.value.models.firstOrNull { it.id == modelId }?.name ?: "новая модель"
        if (modelId == plannedModelId) {
            api.addPlanned(session, plannedModelId, locationId, comment.trim().ifBlank { "Внесение запланированного оборудования из мобильного приложения" })
        } else {
            repeat(quantity.coerceIn(1, 100)) { index ->
                api.receipt(session, modelId, locationId, comment.trim().ifBlank { "Приёмка из мобильного приложения" }, serials.getOrNull(index).orEmpty(), inventories.getOrNull(index).orEmpty())
            }
        }
        _state.value = _state.value.copy(screen = Screen.Home, card = null, message = "Приёмка оформлена: $locationName, $model", changes = listOf(ValueChange("Оприходование", "—", "$model · ${locationName}${if (modelId == plannedModelId) "" else " · ${quantity.coerceIn(1, 100)} шт."}")))
        runCatching { syncInternal(requireSession()) }
    }

    /**
     * Writes off the open card and reloads it. The change entry is fixed text, and no undo step is
     * recorded.
     */
    fun writeOffCurrent(reason: String) = action {
        val card = requireCard()
        require(reason.isNotBlank()) { "Укажите причину или акт списания" }
        api.writeOff(requireOnlineSession(), card.equipment.id, reason.trim())
        loadEquipment(card.equipment.id, ValueChange("Статус", "В эксплуатации", "Списано"), "Оборудование списано")
    }

    /**
     * Checks the inputs, then passes comment before presentIds to the submitInventory it calls.
     */
    fun submitInventory(locationId: String, modelId: String, presentIds: List<String>, comment: String) = action {
        require(locationId.isNotBlank()) { "Выберите объект" }
        require(comment.isNotBlank()) { "Укажите основание пересчёта" }
        submitInventory(locationId, modelId, comment, presentIds)
    }

    /**
     * Needs the online flag. Replaces both the cached pending deliveries and the list in state
     * with the server rows.
     */
    fun refreshDeliveries() = launchBusy {
        val session = requireOnlineSession()
        val rows = api.pendingDeliveries(session)
        cache.replace(currentScope(), "pending-deliveries", rows)
        _state.value = _state.value.copy(online = true, pendingDeliveries = rows.map(::parseMovement))
    }

    /**
     * The destination and the reason must both be non-blank. After the delivery a full sync
     * refreshes the lists and the Deliveries screen stays open.
     */
    fun confirmDelivery(movementId: String, destinationId: String, reason: String) = action {
        require(destinationId.isNotBlank() && reason.isNotBlank()) { "Выберите место и укажите подтверждение доставки" }
        api.deliver(requireOnlineSession(), movementId, destinationId, reason.trim())
        syncInternal(requireSession())
        _state.value = _state.value.copy(screen = Screen.Deliveries, message = "Доставка подтверждена")
    }

    fun updateTransit(movementId: String, destinationId: String?, dueAt: String, tracking: String, sender: String, reason: String) = action {
        updateTransit(destinationId, reason, dueAt, tracking, sender, movementId)
    }

    /**
     * Cancels a shipment by its movement id, syncs, and returns to Deliveries.
     */
    fun cancelTransit(movementId: String, reason: String) = action {
        require(reason.isNotBlank()) { "Укажите причину отмены отправки" }
        api.cancelTransit(requireOnlineSession(), movementId, reason.trim())
        syncInternal(requireSession())
        _state.value = _state.value.copy(screen = Screen.Deliveries, message = "Отправка отменена, оборудование возвращено")
    }

    fun createTechnicalReport(locationId: String, workType: String, workSummary: String, completion: String) = action {
        createTechnicalReportCoroutine(locationId, workSummary, workType, completion)
    }

    /**
     * Online, the report is read from the server. Offline, it is picked from the cached list,
     * which can yield null and clear the selection.
     */
    fun selectReport(reportId: String) = launchBusy {
        val report = if (_state.value.online) parseReport(api.getReport(requireOnlineSession(), reportId)) else _state.value.reports.firstOrNull { it.id == reportId }
        _state.value = _state.value.copy(selectedReport = report)
    }

    /**
     * Only a draft report takes photos. After the upload the report is fetched again so its
     * attachments include the new photo.
     */
    fun uploadReportPhoto(uri: Uri, resolver: ContentResolver, caption: String) = action {
        val report = _state.value.selectedReport ?: error("Сначала создайте или откройте черновик отчёта")
        require(report.status == "draft") { "Фотографии добавляются только в черновик отчёта" }
        api.uploadReportPhoto(requireOnlineSession(), report.id, uri, resolver, caption)
        _state.value = _state.value.copy(
            message = "Фотография прикреплена к отчёту",
            selectedReport = parseReport(api.getReport(requireSession(), report.id))
        )
    }

    /**
     * The finalized report comes from the server answer. The sync afterwards refreshes the report
     * list before the screen switches to Reports.
     */
    fun finalizeTechnicalReport() = action {
        val report = _state.value.selectedReport ?: error("Отчёт не открыт")
        require(report.status == "draft") { "Отчёт уже завершён" }
        val final = parseReport(api.finalizeReport(requireOnlineSession(), report.id))
        val session = requireSession()
        syncInternal(session)
        _state.value = _state.value.copy(selectedReport = final, screen = Screen.Reports, message = "Отчёт №${final.number} завершён, DOCX создан")
    }

    // Actions that upload and open photos, undo recorded changes, commit pending edits,
    // go back, and record a new undo step.
    fun uploadPhoto(uri: Uri, resolver: ContentResolver) = action {
        // The returned photo id is stored as an undo step so undoAll can delete the photo.
        val equipmentId = requireCard().equipment.id
        val photoId = api.uploadPhoto(requireOnlineSession(), equipmentId, uri, resolver)
        pushUndo(UndoAction.Photo(photoId))
        loadEquipment(
            equipmentId,
            ValueChange("Фотография", "", "Добавлена новая фотография"),
            "Фотография добавлена",
        )
    }

    /**
     * Needs a session but not the online flag. Bytes for the full-size file path are obtained on
     * the IO dispatcher and then decoded; BitmapFactory returns null for data it cannot decode,
     * and that null is stored.
     */
    fun openPhoto(photoId: String) = launchBusy {
        val session = requireSession()
        val file = photoFile(photoId, thumbnail = false)
        val bytes = withContext(Dispatchers.IO) {
            openPhotoBytesCoroutine(file, session, photoId)
        }
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        _state.value = _state.value.copy(selectedPhoto = bitmap)
    }

    fun closePhoto() {
        _state.value = _state.value.copy(selectedPhoto = null)
    }

    /**
     * Reverts the recorded steps newest first. Each step leaves the list and the state as soon as
     * it succeeds, so a failure partway keeps only the steps not yet reverted. Serial steps need
     * the open card to be the same item and send its current version. At the end the change list
     * is cleared and the card reloaded.
     */
    fun undoAll() = launchBusy {
        val session = requireOnlineSession()
        if (_state.value.undoActions.isEmpty()) {
            throw IllegalArgumentException("Нет изменений для отмены")
        }
        var remaining = _state.value.undoActions
        remaining.asReversed().forEach { action ->
            when (action) {
                is UndoAction.Movement -> api.cancelMovement(session, action.movementId)
                is UndoAction.Photo -> api.deletePhoto(session, action.photoId)
                is UndoAction.Serial -> {
                    val equipment = requireCard().equipment
                    if (equipment.id != action.equipmentId) {
                        throw IllegalStateException("Обновите открытую карточку перед отменой")
                    }
                    val updated = api.updateSerial(
                        session,
                        action.equipmentId,
                        action.oldValue,
                        equipment.version,
                    )
                    cache.put(currentScope(), "equipment", updated)
                    _state.value = _state.value.copy(card = makeCard(updated))
                }
            }
            // A cancelled move bumps the item's version, so the card is read again for an older serial step.
            if (action is UndoAction.Movement) _state.value = _state.value.copy(card = makeCard(api.getEquipment(session, requireCard().equipment.id)))
            // Subtracting removes only the first element equal to this step.
            remaining = remaining - action
            _state.value = _state.value.copy(undoActions = remaining)
        }
        val equipmentId = requireCard().equipment.id
        _state.value = _state.value.copy(changes = emptyList())
        loadEquipment(equipmentId, successMessage = "Все изменения текущей карточки отменены")
    }

    fun commitChanges() {
        // Committing makes no server call. It only drops the undo list and the change list, so the
        // recorded changes can no longer be reverted.
        val actionCount = _state.value.undoActions.size
        // Example: two recorded steps report a count of 2, and both lists become empty.
        _state.value = if (actionCount == 0) {
            _state.value.copy(message = "Нет изменений для применения")
        } else {
            _state.value.copy(
                message = "Изменения применены: $actionCount",
                undoActions = emptyList(),
                changes = emptyList(),
            )
        }
    }

    /**
     * Leaves the card without contacting the server, clearing the card, the photo, the message,
     * the photos and the change and undo lists. Steps dropped here cannot be reverted later.
     */
    fun back() {
        _state.value = _state.value.copy(
            screen = Screen.Home,
            card = null,
            selectedPhoto = null,
            message = null,
            changes = emptyList(),
            undoActions = emptyList(),
            photos = emptyList(),
        )
    }

    /**
     * Appends, so the newest step is last, and undoAll walks the list reversed.
     */
    private fun pushUndo(action: UndoAction) {
        _state.value = _state.value.copy(undoActions = _state.value.undoActions + action)
    }

    /**
     * Each item's photo list is cached under "photos-<id>". When online, the server list replaces
     * the cached one; otherwise the cached one is used. Building the items runs on the IO
     * dispatcher.
     */
    private suspend fun loadPhotos(equipmentId: String, session: Session?, online: Boolean) {
        val collection = "photos-$equipmentId"
        val scope = currentScope()
        val fresh = if (session != null && online) runCatching { api.getEquipmentPhotos(session, equipmentId) }.getOrNull() else null
        if (fresh != null) cache.replace(scope, collection, fresh)
        val json = fresh ?: cache.all(scope, collection)
        val items = withContext(Dispatchers.IO) {
            loadPhotoItemsCoroutine(json, session, online)
        }
        _state.value = _state.value.copy(photos = items)
    }

    /**
     * Example: scope "test", id "p1" and full size give equipment-photos/test-p1-full.img in the
     * app cache dir; the scope prefix keeps test and production files apart.
     */
    fun photoFile(id: String, thumbnail: Boolean) = File(getApplication<Application>().cacheDir, "equipment-photos/${currentScope()}-$id-${if (thumbnail) "thumb" else "full"}.img")

    /**
     * Replaces every cached collection of the session's scope with the server bundle. Pending
     * deliveries are requested only when the profile allows "operations"; otherwise an empty list
     * is cached. The sync time is stored as an ISO instant, state is rebuilt from cache, and the
     * update check runs last.
     */
    suspend fun syncInternal(session: Session) {
        val bundle = api.sync(session)
        val scope = scope(session.baseUrl)
        cache.replace(scope, "equipment", bundle.equipment)
        cache.replace(scope, "models", bundle.models)
        cache.replace(scope, "locations", bundle.locations)
        cache.replace(scope, "custom-fields", bundle.customFields)
        cache.replace(scope, "operations", bundle.operations)
        cache.replace(scope, "movements", bundle.movements)
        cache.replace(scope, "reports", bundle.reports)
        cache.replace(scope, "profile", listOf(bundle.profile))
        val deliveries = if (!WarehouseContracts.canUse(bundle.profile, "operations")) emptyList() else api.pendingDeliveries(session)
        cache.replace(scope, "pending-deliveries", deliveries)
        val synced = Instant.now().toString()
        cache.setMeta(scope, "last_sync", synced)
        applyCachedState(scope, formatSync(synced), deliveries)
        checkForUpdateInternal(session)
    }
    /**
     * Rebuilds state from the cache alone, with no network call.
     */
    private fun loadCachedState(scope: String) {
        applyCachedState(scope, formatSync(cache.meta(scope, "last_sync")), cache.all(scope, "pending-deliveries"))
    }

    /**
     * Models and locations sort by lowercase name, and equipment by model name and then title.
     * Operations, movements and reports sort newest first by their time strings, compared as text.
     * The id-to-name maps feed the equipment items, so models and locations are read first.
     */
    private fun applyCachedState(scope: String, lastSync: String?, deliveryJson: List<JSONObject>) {
        val models = cache.all(scope, "models").map(::parseModel).sortedBy { it.name.lowercase() }
        val locations = cache.all(scope, "locations").map(::parseLocation).sortedBy { it.name.lowercase() }
        val modelsById = models.associate { it.id to it.name }
        val locationsById = locations.associate { it.id to it.name }
        val equipment = cache.all(scope, "equipment").map { makeListItem(it, modelsById, locationsById) }.sortedWith(compareBy({ it.modelName }, { it.title }))
        _state.value = _state.value.copy(
            equipment = equipment,
            models = models,
            locations = locations,
            customFields = cache.all(scope, "custom-fields").map(::parseCustomField).sortedBy { it.name.lowercase() },
            operations = cache.all(scope, "operations").map(::parseOperation).sortedByDescending { it.createdAt },
            movements = cache.all(scope, "movements").map(::parseMovement).sortedByDescending { it.movedAt },
            reports = cache.all(scope, "reports").map(::parseReport).sortedByDescending { it.createdAt },
            pendingDeliveries = deliveryJson.map(::parseMovement),
            profile = cache.all(scope, "profile").firstOrNull()?.let(::parseProfile),
            lastSync = lastSync
        )
    }

    /** A failed update check clears the update info instead of failing the caller. */
    private suspend fun checkForUpdateInternal(session: Session) {
        val update = try {
            api.getAppUpdate(session, BuildConfig.UPDATE_CHANNEL)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            null
        }
        // Only updates newer than this build's version code are offered.
        _state.value = _state.value.copy(availableUpdate = update?.takeIf { it.versionCode > BuildConfig.VERSION_CODE })
    }

    /**
     * Joins the item with its cached model, location and field names. Model details go in first,
     * then model custom values, then item custom values, so an item value replaces a model value
     * under the same field name. An unknown field id is shown as the id itself, and blank values
     * are dropped.
     */
    internal fun makeCard(json: JSONObject): EquipmentCard {
        val equipment = parseEquipment(json)
        val scope = currentScope()
        val model = cache.get(scope, "models", equipment.modelId)?.let(::parseModel)
        val location = equipment.locationId?.let { cache.get(scope, "locations", it) }
        val customFields = cache.all(scope, "custom-fields").map(::parseCustomField).associateBy { it.id }

        val values = mutableMapOf<String, String>()
        model?.connectorType?.let { values["Тип разъёма"] = it }
        model?.description?.let { values["Описание модели"] = it }
        model?.customValues.orEmpty().forEach { (id, value) ->
            val name = customFields[id]?.name ?: id
            values[name] = value
        }
        equipment.customValues.forEach { (id, value) ->
            val name = customFields[id]?.name ?: id
            values[name] = value
        }

        return EquipmentCard(
            equipment = equipment,
            modelName = model?.name ?: "Модель не загружена",
            modelSku = model?.sku,
            locationName = location?.optString("name"),
            characteristics = values
                .filterValues { it.isNotBlank() }
                .map { Characteristic(it.key, it.value) },
        )
    }

    /**
     * Takes names from the lists currently in state; an item whose model is not listed gets the
     * fallback model name.
     */
    private fun makeListItem(json: JSONObject): EquipmentListItem {
        val modelNames = _state.value.models.associate { it.id to it.name }
        val locationNames = _state.value.locations.associate { it.id to it.name }

        return makeListItem(json, modelNames, locationNames)
    }

    private fun makeListItem(
        json: JSONObject,
        modelNames: Map<String, String>,
        locationNames: Map<String, String>,
    ): EquipmentListItem {
        // Shared ids that match no known location are dropped, and the remaining names are sorted.
        val sharedIds = json.optJSONArray("shared_location_ids").toStringList()

        return EquipmentListItem(
            id = json.getString("id"),
            modelId = json.getString("model_id"),
            modelName = modelNames[json.getString("model_id")] ?: "Модель не загружена",
            serialNumber = json.optNullable("serial_number"),
            inventoryNumber = json.optNullable("inventory_number"),
            locationId = json.optNullable("location_id"),
            locationName = json.optNullable("location_id")?.let { locationNames[it] },
            sharedLocationNames = sharedIds.mapNotNull { locationNames[it] }.sorted(),
        )
    }

    /**
     * Defaults for missing keys: active is true, the other flags are false, and the stock
     * designation is "none".
     */
    private fun parseEquipment(json: JSONObject): Equipment =
        Equipment(
            id = json.getString("id"),
            modelId = json.getString("model_id"),
            serialNumber = json.optNullable("serial_number"),
            inventoryNumber = json.optNullable("inventory_number"),
            locationId = json.optNullable("location_id"),
            active = json.optBoolean("active", true),
            defective = json.optBoolean("defective"),
            defectReason = json.optNullable("defect_reason"),
            requiresCheck = json.optBoolean("requires_check"),
            incomplete = json.optBoolean("incomplete"),
            incompleteDetails = json.optNullable("incomplete_details"),
            reservedForTrip = json.optBoolean("reserved_for_trip"),
            stockDesignation = json.optString("stock_designation", "none"),
            stockDesignationNote = json.optNullable("stock_designation_note"),
            lastVerifiedOn = json.optNullable("last_verified_on"),
            notes = json.optNullable("notes"),
            qrPayload = json.optString("qr_payload"),
            customValues = json.optJSONObject("custom_values").toStringMap(),
            sharedLocationIds = json.optJSONArray("shared_location_ids").toStringList(),
            version = WarehouseContracts.version(json),
        )

    /**
     * A missing name falls back to a placeholder. Serial tracking defaults to required and the
     * input mode to "any".
     */
    private fun parseModel(json: JSONObject): EquipmentModel =
        EquipmentModel(
            id = json.getString("id"),
            name = json.optString("local_name", "Модель без названия"),
            sku = json.optNullable("sku"),
            unit = json.optString("unit", "шт"),
            serialTrackingRequired = json.optBoolean("serial_tracking_required", true),
            serialInputMode = json.optString("serial_input_mode", "any"),
            connectorType = json.optNullable("connector_type"),
            description = json.optNullable("description"),
            customValues = json.optJSONObject("custom_values").toStringMap(),
        )

    /**
     * id and name are required, and getString throws if either is absent.
     */
    private fun parseLocation(json: JSONObject): Location =
        Location(
            id = json.getString("id"),
            name = json.getString("name"),
            kind = json.optString("kind"),
            parentId = json.optNullable("parent_id"),
            code = json.optNullable("code"),
            address = json.optNullable("address"),
            organization = json.optNullable("organization"),
            settlementOrSite = json.optNullable("settlement_or_site"),
        )

    private fun parseCustomField(json: JSONObject): CustomField =
        CustomField(
            id = json.getString("id"),
            name = json.getString("name"),
            fieldType = json.optString("field_type"),
            sortOrder = json.optInt("sort_order"),
        )

    /**
     * Example: {model_name: "X", quantity: 2, actual_quantity: 0} gives "X · 2 ед. · факт 0". A
     * quantity of 0 is left out, but actual_quantity is shown whenever the key exists.
     */
    private fun parseOperation(json: JSONObject): OperationRecord {
        val details = json.optJSONObject("details")
        val summary = listOfNotNull(
            details?.optString("model_name")?.takeIf(String::isNotBlank),
            details?.optInt("quantity")?.takeIf { it > 0 }?.let { "$it ед." },
            if (details?.has("actual_quantity") == true) "факт ${details.optInt("actual_quantity")}" else null,
        ).joinToString(" · ")

        return OperationRecord(
            id = json.getString("id"),
            number = json.optInt("number"),
            kind = json.optString("kind"),
            status = json.optString("status"),
            locationId = json.optNullable("location_id"),
            comment = json.optNullable("comment"),
            createdAt = json.optString("created_at"),
            details = summary,
        )
    }

    /**
     * to_location_id is required here, while from_location_id may be absent.
     */
    private fun parseMovement(json: JSONObject): MovementRecord =
        MovementRecord(
            id = json.getString("id"),
            equipmentId = json.getString("equipment_id"),
            fromLocationId = json.optNullable("from_location_id"),
            toLocationId = json.getString("to_location_id"),
            expectedDestinationLocationId = json.optNullable("expected_destination_location_id"),
            deliveryDueAt = json.optNullable("delivery_due_at"),
            deliveredAt = json.optNullable("delivered_at"),
            trackingNumber = json.optNullable("tracking_number"),
            senderName = json.optNullable("sender_name"),
            sentAt = json.optNullable("sent_at"),
            reason = json.optNullable("reason"),
            movedAt = json.optString("moved_at"),
        )

    /**
     * Each attachment needs an id, and a missing original name falls back to a default label.
     */
    internal fun parseReport(json: JSONObject): TechnicalReportItem =
        TechnicalReportItem(
            id = json.getString("id"),
            number = json.optInt("number"),
            status = json.optString("status"),
            title = json.optString("title", "Технический отчёт"),
            locationId = json.optNullable("location_id"),
            createdAt = json.optString("created_at"),
            updatedAt = json.optString("updated_at"),
            attachments = json.optJSONArray("attachments").toObjectList().map {
                ReportAttachment(it.getString("id"), it.optString("original_name", "Фотография"), it.optNullable("caption"), it.optString("url"))
            },
        )

    /**
     * Builds a flat permission map of 9 sections × 5 actions = 45 keys such as "reports.edit",
     * each answered by WarehouseContracts.canUse.
     */
    private fun parseProfile(json: JSONObject): UserProfile {
        val sections = listOf("equipment", "serials", "objects", "vehicles", "reports", "operations", "import", "archive", "documents")
        val actions = listOf("view", "edit", "create", "delete", "export")
        val permissions = sections
            .flatMap { section -> actions.map { "$section.$it" to WarehouseContracts.canUse(json, section, it) } }
            .toMap()

        return UserProfile(
            id = json.getString("id"),
            username = json.optString("username"),
            fullName = json.optNullable("full_name"),
            shortName = json.optNullable("short_name"),
            position = json.optNullable("position"),
            phone = json.optNullable("phone"),
            email = json.optNullable("email"),
            role = json.optString("role"),
            roleName = json.optNullable("role_name"),
            permissions = permissions,
        )
    }

    /**
     * Every value becomes text through toString, so numbers and nested JSON become their JSON text
     * and a JSON null becomes "null".
     */
    private fun JSONObject?.toStringMap(): Map<String, String> {
        if (this == null) {
            return emptyMap()
        }

        val result = mutableMapOf<String, String>()
        keys().forEach { key ->
            result[key] = opt(key)?.toString().orEmpty()
        }
        return result
    }

    /**
     * getJSONObject throws if an element is not an object.
     */
    private fun JSONArray?.toObjectList(): List<JSONObject> {
        if (this == null) {
            return emptyList()
        }

        return (0 until length()).map { index -> getJSONObject(index) }
    }

    /**
     * optString yields empty text for null elements, and those and other blank entries are
     * dropped.
     */
    private fun JSONArray?.toStringList(): List<String> {
        if (this == null) {
            return emptyList()
        }

        return (0 until length()).map { index -> optString(index) }
            .filter(String::isNotBlank)
    }

    /**
     * Missing, JSON null and blank values all come back as null, so callers never see empty text
     * from it.
     */
    private fun JSONObject.optNullable(name: String): String? =
        if (!has(name) || isNull(name)) null else optString(name).takeIf(String::isNotBlank)

    /**
     * Shows a stored ISO instant in the device time zone as HH:mm:ss dd.MM.yyyy. Null or
     * unparseable input gives null.
     */
    private fun formatSync(value: String?): String? =
        value?.let {
            runCatching {
                DateTimeFormatter.ofPattern("HH:mm:ss dd.MM.yyyy")
                    .format(Instant.parse(it).atZone(ZoneId.systemDefault()))
            }.getOrNull()
        }

    private fun scope(baseUrl: String): String =
        if (baseUrl.contains(":8081")) "test" else "production"

    /**
     * Uses the session's base URL, or the one read at construction when there is no session.
     */
    internal fun currentScope(): String =
        scope(_state.value.session?.baseUrl ?: saved.baseUrl)

    internal fun requireSession() =
        _state.value.session ?: error("Требуется авторизация")

    internal fun requireCard() =
        _state.value.card ?: error("Карточка не открыта")

    /**
     * Checks the online flag first, so offline it fails with the no-connection message before any
     * session check.
     */
    internal fun requireOnlineSession() =
        if (_state.value.online) requireSession() else error("Нет связи с сервером. Действие доступно только онлайн.")

    /**
     * The online check runs before the block, and online is set to true only if the block
     * succeeds.
     */
    private fun action(block: suspend () -> Unit) = launchBusy {
        requireOnlineSession()
        block()
        _state.value = _state.value.copy(online = true)
    }

    /**
     * Skipped while busy. It captures the current epoch without bumping it. A 401 logs out with a
     * login error, an IOException marks the app offline, and other errors become the message.
     * After a logout or a new login the epoch differs, so this job's error handling and busy reset
     * are skipped.
     */
    private fun launchBusy(block: suspend () -> Unit) {
        if (_state.value.busy) return
        // Results of an operation started before a logout or re-login are dropped.
        val epoch = authenticationEpoch
        operationJob = viewModelScope.launch {
            _state.value = _state.value.copy(busy = true, message = null)
            try {
                block()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                if (epoch != authenticationEpoch) return@launch
                if (error is ApiException && error.status == 401) {
                    logout()
                    _state.value = _state.value.copy(
                        loginError = "Сессия истекла. Войдите снова.",
                    )
                    return@launch
                }
                _state.value = _state.value.copy(
                    online = if (error is IOException) false else _state.value.online,
                    message = error.message ?: "Неизвестная ошибка",
                )
            } finally {
                if (epoch == authenticationEpoch) _state.value = _state.value.copy(busy = false)
            }
        }
    }

}
