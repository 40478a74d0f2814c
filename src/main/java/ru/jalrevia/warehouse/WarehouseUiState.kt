/*
 * Holds everything the warehouse screens show as one data class value, so a single object
 * describes the current screen, login and MFA progress, loaded lists, selections and pending
 * messages together.
 */
package ru.jalrevia.warehouse

import android.graphics.Bitmap

/**
 * Every property is a val with a default, so a bare constructor call yields the login screen with
 * no session, no card, no message and all lists empty. Changes are made by building a new value,
 * typically with the generated copy(), naming only the fields that change and keeping the rest.
 */
data class WarehouseUiState(
    val screen: Screen = Screen.Login,
    val session: Session? = null,
    val serverOption: ServerOption = ServerOption.default(),
    val online: Boolean = false,
    val busy: Boolean = false,
    val message: String? = null,
    val card: EquipmentCard? = null,
    val equipment: List<EquipmentListItem> = emptyList(),
    val models: List<EquipmentModel> = emptyList(),
    val locations: List<Location> = emptyList(),
    val customFields: List<CustomField> = emptyList(),
    val operations: List<OperationRecord> = emptyList(),
    val movements: List<MovementRecord> = emptyList(),
    val pendingDeliveries: List<MovementRecord> = emptyList(),
    val reports: List<TechnicalReportItem> = emptyList(),
    val selectedReport: TechnicalReportItem? = null,
    val profile: UserProfile? = null,
    val searchResults: List<EquipmentListItem> = emptyList(),
    val lastSync: String? = null,
    val savedUsername: String = "",
    val savedPassword: String = "",
    val changes: List<ValueChange> = emptyList(),
    val undoActions: List<UndoAction> = emptyList(),
    val photos: List<EquipmentPhotoItem> = emptyList(),
    val selectedPhoto: Bitmap? = null,
    val scannedDatabaseId: String? = null,
    val availableUpdate: AppUpdateInfo? = null,
    val loginChallenge: MfaChallenge? = null,
    val enrollmentSession: Session? = null,
    val loginError: String? = null,
    val codeDeliveryMessage: String? = null,
    val codeRetryAtMillis: Long = 0
)
