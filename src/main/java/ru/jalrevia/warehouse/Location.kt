/*
 * Location record; parentId points to another location's id or is null.
 */
package ru.jalrevia.warehouse

data class Location(
  val id: String,
  val name: String,
  val kind: String,
  val parentId: String?,
  val code: String? = null,
  val address: String? = null,
  val organization: String? = null,
  val settlementOrSite: String? = null,
)
