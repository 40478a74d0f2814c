/*
 * Enumerates the two catalog views, EQUIPMENT and SERIALS.
 */
package ru.jalrevia.warehouse

enum class CatalogView { EQUIPMENT, SERIALS }
