package ru.jalrevia.warehouse

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

@Composable
private fun ActField(
    label: String,
    value: String,
    change: (String) -> Unit,
    enabled: Boolean,
    minLines: Int = 1,
    hint: String? = null
) {
    OutlinedTextField(
        value = value,
        onValueChange = change,
        enabled = enabled,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp),
        label = { Text(label) },
        // The hint is shown as supporting text below the field
        supportingText = hint?.let { { Text(it) } },
        minLines = minLines
    )
}

/**
 * Blank entries are dropped and duplicates collapse.
 */
private fun JSONArray?.toStringSet(): Set<String> {
    if (this == null) return emptySet()
    return (0 until length()).mapNotNull { position ->
        optString(position).takeIf { it.isNotBlank() }
    }.toSet()
}

/**
 * Non-object entries are skipped, and a null array gives an empty string.
 */
private fun JSONArray?.toCustomLines(): String {
    if (this == null) return ""
    return (0 until length()).mapNotNull { position -> optJSONObject(position) }
        .joinToString("\n") { item ->
            listOf(
                item.optString("name"),
                item.optString("unit", "шт"),
                item.optInt("quantity", 1).toString()
            ).joinToString(" | ")
        }
}

/**
 * Parses lines of the form "name | unit | quantity". Blank lines are skipped, a blank or missing
 * unit becomes "шт", and a non-numeric quantity becomes 1, so "Bolt | | x" gives Bolt, шт, 1.
 */
private fun parseCustomLines(value: String): List<JSONObject> {
    return value.lineSequence()
        .mapNotNull { line -> line.trim().takeIf { it.isNotBlank() } }
        .map { line ->
            val parts = line.split('|').map { it.trim() }
            JSONObject()
                .put("name", parts.getOrElse(0) { "" })
                .put("unit", parts.getOrElse(1) { "шт" }.ifBlank { "шт" })
                .put("quantity", parts.getOrElse(2) { "1" }.toIntOrNull() ?: 1)
        }
        .toList()
}

/**
 * If external_number is blank or missing, the numeric number is used, which is "0" when that is
 * absent too.
 */
internal fun actExternalNumber(act: JSONObject): String {
    return act.optJSONObject("data")?.optString("external_number")?.takeIf { it.isNotBlank() }
        ?: act.optInt("number").toString()
}

internal fun openTransferActDocument(
    activity: ComponentActivity,
    bytes: ByteArray,
    number: String,
    preview: Boolean
) {
    val directory = File(activity.cacheDir, "documents").apply { mkdirs() }
    val suffix = if (preview) "preview-" else ""
    // '/' becomes '-' so the number cannot create a subdirectory: "12/3" gives
    // transfer-act-12-3.docx. The same number overwrites the earlier file.
    val file = File(directory, "$suffix" + "transfer-act-${number.replace('/', '-')}.docx")
    file.writeBytes(bytes)
    val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.files", file)
    // The read grant lets the viewing app open the content URI.
    activity.startActivity(
        Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.openxmlformats-officedocument.wordprocessingml.document")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    )
}
