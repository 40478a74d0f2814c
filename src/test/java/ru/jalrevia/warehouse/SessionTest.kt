/*
 * Walks the sign-in paths through the UI. These cover field and server errors, the second factor,
 * enrollment through the website activity, and sign-out and server switch while the card has
 * unapplied changes. The stub server supplies the code sent for the second factor. The enrollment
 * test plays the website's part with a direct HTTP call.
 */
package ru.jalrevia.warehouse

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.WarehouseStubServer

class SessionTest : AppTest() {
    private val origin = "http://127.0.0.1:8081"

    @Test fun signInErrorsForBlankFieldsWrongPasswordAndNoConnection() {
        launch()
        click("Войти")
        await("Введите пользователя и пароль")
        // The test server answers, so a wrong password gets its own message, while the internet
        // server gives a no-connection message.
        click(ServerOption.TEST.title)
        type("Пользователь", "admin")
        type("Пароль", "wrong")
        click("Войти")
        await("Неверное имя пользователя или пароль")
        click(ServerOption.INTERNET.title)
        click("Войти")
        await("Нет связи с сервером. Проверьте подключение и повторите вход.")
    }

    @Test fun secondFactorCancelThenSendWaitAndVerify() {
        signIn("mfa", "mfa12345")
        // Cancelling the challenge returns to the form, and one click on «Войти» brings the
        // challenge back.
        click("Вернуться к входу")
        click("Войти")
        click("MAX")
        click("Отправить код")
        await("Код отправлен: MAX")
        // Resending is blocked for 30 seconds after a send.
        await("Отправить код повторно через 30 с")
        // The stub server keeps the last code it issued.
        type("Код подтверждения", WarehouseStubServer.lastCode!!)
        click("Подтвердить вход")
        await("Найти оборудование")
    }

    @Test fun enrollmentOpensWebsiteWhoseSessionSignsIn() {
        signIn("enroll", "enroll123")
        click("Настроить защиту входа")
        val started = activity { shadowOf(it).nextStartedActivityForResult }.intent
        // The website opens with the chosen origin, and the app's token goes along in the token
        // extra.
        assertEquals(FullWebsiteActivity::class.java.name to origin, started.component?.className to started.getStringExtra("base_url"))
        // the site's own enrollment, as its page does it
        val site = (URL("$origin/api/v1/auth/mfa/enroll").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"
            setRequestProperty("Authorization", "Bearer ${started.getStringExtra("token")}")
            JSONObject(inputStream.readBytes().decodeToString())
        }
        // The result hands the app the new session's token, origin and user, which then sign it
        // in.
        val data = Intent().putExtra("base_url", origin).putExtra("token", site.getString("access_token")).putExtra("username", "enroll")
        activity { shadowOf(it).receiveResult(started, Activity.RESULT_OK, data) }
        await("Найти оборудование")
    }

    @Test fun signOutAndSwitchServerRefusedWithUnappliedChanges() {
        // Signs out and back in first, then edits a serial to leave an unapplied change.
        signIn()
        profile()
        click("Выйти")
        click("Войти")
        await("Найти оборудование")
        settle()
        type("Серийный номер, INV, UUID или QR", "00000000-0000-4000-8000-000000000404")
        click("Найти оборудование")
        await("Изменить серийный номер")
        settle()
        click("Изменить серийный номер")
        // Replaces the text of the serial field in the dialog.
        compose.onNodeWithText("Серийный номер").performTextReplacement("SN-SESSION-1")
        await("Сохранить").performClick()
        await("Серийный номер изменён")
        profile()
        click(ServerOption.INTERNET.title)
        // The switch is refused while the change stands; after everything is undone it goes to the
        // login of the other server.
        await("Сначала примените или отмените изменения текущей карточки")
        click("Отменить все изменения")
        await("Все изменения текущей карточки отменены")
        profile()
        click(ServerOption.INTERNET.title)
        await("Войдите в выбранный контур")
        await("Войти")
    }
}
