package ru.jalrevia.warehouse

import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

// Small state readers and writers, and buildData, which copies a transfer act JSON and fills it from the editor's state.
private fun readExternalNumber(state: MutableState<String>): String = state.value
private fun readActDate(state: MutableState<String>): String = state.value
private fun readCity(state: MutableState<String>): String = state.value

private fun readRecipientOrganization(state: MutableState<String>): String = state.value
private fun readRecipientPosition(state: MutableState<String>): String = state.value
private fun readRecipientName(state: MutableState<String>): String = state.value
private fun readSenderOrganization(state: MutableState<String>): String = state.value
private fun readSenderPosition(state: MutableState<String>): String = state.value
private fun readSenderName(state: MutableState<String>): String = state.value
private fun readComment(state: MutableState<String>): String = state.value
private fun readText(state: MutableState<String>): String = state.value
private fun readTextAlt(state: MutableState<String>): String = state.value
private fun readTextExtra(state: MutableState<String>): String = state.value
private fun readEquipmentIds(state: MutableState<Set<String>>): Set<String> = state.value
private fun readCustomLines(state: MutableState<String>): String = state.value
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Returns a new object parsed from the text of json, so the caller's json is left unchanged; keys
 * set below replace existing values, and all other keys carry over.
 */
private fun buildData(
    json: JSONObject,
    externalNumber: MutableState<String>,
    actDate: MutableState<String>,
    city: MutableState<String>,
    recipientOrganization: MutableState<String>,
    recipientPosition: MutableState<String>,
    recipientName: MutableState<String>,
    senderOrganization: MutableState<String>,
    senderPosition: MutableState<String>,
    senderName: MutableState<String>,
    comment: MutableState<String>,
    equipmentIds: MutableState<Set<String>>,
    customLines: MutableState<String>
): JSONObject =
    JSONObject(json.toString()).apply {
        // Trimming applies only to the written copy; the editor state keeps any surrounding
        // spaces.
        put("external_number", readExternalNumber(externalNumber).trim())
        // The date is the only text field written without trim, so it goes out exactly as held in
        // state.
        put("act_date", readActDate(actDate))
        put("city", readCity(city).trim())
        put("recipient_organization", readRecipientOrganization(recipientOrganization).trim())
        put("recipient_position", readRecipientPosition(recipientPosition).trim())
        put("recipient_name", readRecipientName(recipientName).trim())
        put("sender_organization", readSenderOrganization(senderOrganization).trim())
        put("sender_position", readSenderPosition(senderPosition).trim())
        put("sender_name", readSenderName(senderName).trim())
        put("comment", readComment(comment).trim())
        // Ids are written in the set's iteration order; an empty set still writes an empty array
        // rather than dropping the key.
        put("equipment_ids", JSONArray(readEquipmentIds(equipmentIds).toList()))
        put("custom_items", JSONArray(parseCustomLines(readCustomLines(customLines))))
    }
