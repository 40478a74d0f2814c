package ru.jalrevia.warehouse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import org.json.JSONObject

/**
 * Edit dialog for one transfer act. Field states are keyed on act, so passing a different act
 * resets every field from its data.
 */
@Composable
private fun TransferActEditor(
    act: JSONObject,
    equipment: List<EquipmentListItem>,
    locations: List<Location>,
    canManage: Boolean,
    close: () -> Unit,
    save: (String, String, JSONObject, Boolean) -> Unit,
    delete: () -> Unit,
    document: (Boolean) -> Unit
) {
    // Work on a copy of the act's data so edits don't touch the original object
    val data = remember(act) { JSONObject((act.optJSONObject("data") ?: JSONObject()).toString()) }
    val isDraft = act.optString("status") == "draft"
    // Falls back to the act's integer number. optInt gives 0 when that is absent too, so the field
    // then shows "0".
    val number = remember(act) { mutableStateOf(data.optString("external_number", act.optInt("number").toString())) }
    val date = remember(act) { mutableStateOf(data.optString("act_date")) }
    val city = remember(act) { mutableStateOf(data.optString("city", "г. Магадан")) }
    val recipientOrg = remember(act) { mutableStateOf(data.optString("recipient_organization")) }
    val recipientPosition = remember(act) { mutableStateOf(data.optString("recipient_position")) }
    val recipientName = remember(act) { mutableStateOf(data.optString("recipient_name")) }
    val senderOrg = remember(act) { mutableStateOf(data.optString("sender_organization")) }
    val senderPosition = remember(act) { mutableStateOf(data.optString("sender_position")) }
    val senderName = remember(act) { mutableStateOf(data.optString("sender_name")) }
    val comment = remember(act) { mutableStateOf(data.optString("comment")) }
    // An act with no action is edited as a plain movement.
    val movementAction = remember(act) { mutableStateOf(act.optString("action", "movement")) }
    val destinationState = remember(act) {
        val value = act.optString("destination_location_id")
        // optString returns the text "null" for a JSON null, so that and blank both mean no
        // destination.
        mutableStateOf(if (value.isBlank() || value == "null") null else value)
    }
    // Not keyed on act, so an error message stays when the act changes.
    val error = remember { mutableStateOf("") }
    val selectedIds = remember(act) { mutableStateOf(data.optJSONArray("equipment_ids").toStringSet()) }
    val customItems = remember(act) { mutableStateOf(data.optJSONArray("custom_items").toCustomLines()) }
    val showSaveConfirm = remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TransferActEditorLambda125(isDraft, canManage, save, movementAction, destinationState, data, number, date, city, recipientOrg, recipientPosition, recipientName, senderOrg, senderPosition, senderName, comment, selectedIds, customItems, document, showSaveConfirm) },
        dismissButton = {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // Deleting needs both draft status and manage rights. The document button below
                // needs only draft status.
                if (isDraft && canManage) TextButton(onClick = delete) { LambdaText560356194() }
                // Remembered per document callback so the click lambda stays the same across
                // recompositions.
                if (isDraft) TextButton(onClick = remember(document) { { document(true) } }) { LambdaText1641386713() }
                TextButton(onClick = close) { LambdaText1988091129() }
            }
        },
        title = { Text("Акт № ${act.actExternalNumber()}") },
        text = { TransferActEditorLambda189(isDraft, number, date, city, recipientOrg, recipientPosition, recipientName, senderOrg, senderPosition, senderName, comment, equipment, customItems, canManage, error, selectedIds, movementAction, locations, destinationState, showSaveConfirm) },
    )
}
