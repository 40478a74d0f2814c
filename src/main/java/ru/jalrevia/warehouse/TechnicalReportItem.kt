/*
 * Holds one technical report: number, status, optional location, string timestamps and
 * attachments, empty by default.
 */
package ru.jalrevia.warehouse

data class TechnicalReportItem(val id: String, val number: Int, val status: String, val title: String, val locationId: String?, val createdAt: String, val updatedAt: String, val attachments: List<ReportAttachment> = emptyList())
