/*
 * Checks the report form, builds a one-day technical report payload from the chosen location and
 * the user profile, and sends it through api.createReport. It then runs syncInternal and opens the
 * reports screen with the new draft selected and a message showing its number.
 */
package ru.jalrevia.warehouse

import java.time.LocalDate

import org.json.JSONObject

internal suspend fun WarehouseViewModel.createTechnicalReportCoroutine(locationId: String, workSummary: String, workType: String, completion: String) {
    if (locationId.isBlank()) throw IllegalArgumentException("Выберите объект")
    if (workSummary.isBlank()) throw IllegalArgumentException("Опишите выполненные работы")
    // first throws NoSuchElementException if the id passed the blank check but is not among the
    // loaded locations.
    val location = _state.value.locations.first { it.id == locationId }
    val profile = _state.value.profile
    // The same day is used for both date_from and date_to.
    val day = LocalDate.now().toString()
    // Null location fields become empty strings. The executor name falls back from full name to
    // short name to the profile username, then to the session username when there is no profile.
    val payload = JSONObject()
        .put("general", JSONObject().put("date_from", day).put("date_to", day).put("work_type", workType.trim()).put("work_summary", workSummary.trim()).put("completion_note", completion.trim()))
        .put("object", JSONObject().put("name", location.name).put("organization", location.organization.orEmpty()).put("code", location.code.orEmpty()).put("address", location.address.orEmpty()).put("settlement_or_site", location.settlementOrSite.orEmpty()))
        .put("participants", JSONObject().put("executor", profile?.fullName ?: profile?.shortName ?: profile?.username ?: requireSession().username).put("executor_phone", profile?.phone.orEmpty()))
    val report = parseReport(api.createReport(requireOnlineSession(), locationId, payload))
    syncInternal(requireSession())
    // _state.value is read again after syncInternal, so the copy keeps any changes the sync made.
    _state.value = _state.value.copy(
        screen = Screen.Reports, selectedReport = report,
        message = "Черновик отчёта №${report.number} создан. Можно добавить фотографии.")
}
