// The start: Robolectric is the app's host here. It does the host's part: the server replacement on
// 127.0.0.1:8081, the keystore stand-in, MainActivity launched as a user launches it, and what the screen shows
// saved as target/start.png. Run by the README's start command (the test server setting is in surefire's argLine).
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import ru.jalrevia.warehouse.MainActivity

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class AppStart {
    @Test fun start() {
        AndroidKeyStoreStub.install()
        WarehouseStubServer.start()
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            ShadowLooper.idleMainLooper()
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("app/target/start.png").absoluteFile
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("The app's first screen is saved as $file")
        }
    }
}
