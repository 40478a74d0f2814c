/*
 * Pairs a labelled field with its old and new text values.
 */
package ru.jalrevia.warehouse

data class ValueChange(val label: String, val oldValue: String, val newValue: String)
