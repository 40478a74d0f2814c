/*
 * Immutable description of an available app release: its version code and name, where to download
 * it, and its size in bytes.
 */
package ru.jalrevia.warehouse

data class AppUpdateInfo(val versionCode: Int, val versionName: String, val downloadUrl: String, val sizeBytes: Long)
