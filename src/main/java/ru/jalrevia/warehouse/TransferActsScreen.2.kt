package ru.jalrevia.warehouse

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Badge
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
private fun TransferActCard(
    act: JSONObject,
    canManage: Boolean,
    open: () -> Unit,
    archive: () -> Unit
) {
    // Number, status and archive flag live on the act itself; recipient and date come from its "data" payload.
    val data = act.optJSONObject("data") ?: JSONObject()
    Card(Modifier.fillMaxWidth().clickable(onClick = open)) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Акт № ${actExternalNumber(act)}", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                Badge {
                    // Anything other than "draft", including a missing status, is labelled
                    // "Проведён".
                    Text(if (act.optString("status") == "draft") "Черновик" else "Проведён")
                }
            }

            Text(
                data.optString("recipient_organization").ifBlank {
                    // The organization wins unless blank. The fallback text appears only when
                    // recipient_name is absent, so a present but empty name shows empty.
                    data.optString("recipient_name", "Получатель не указан")
                },
                style = MaterialTheme.typography.bodySmall
            )

            Text(
                data.optString("act_date"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )

            // The exact "finalized" check means unknown or missing statuses get no archive button,
            // even though the badge labels them "Проведён".
            if (canManage && act.optString("status") == "finalized") {
                // This button takes its own tap, so archiving does not also open the act.
                TextButton(onClick = archive) {
                    Text(
                        if (act.optBoolean("archived")) {
                            "Восстановить"
                        } else {
                            "В архив"
                        }
                    )
                }
            }
        }
    }
}
