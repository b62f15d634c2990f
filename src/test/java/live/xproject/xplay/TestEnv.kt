package live.xproject.xplay

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import live.xproject.xplay.core.ServiceLocator

/** Test set-up shared by the test classes. */
object TestEnv {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Starts the stand-in server and the app's singletons, as XPlayApp does. */
    fun init(): Application { StubServer.ensure(); ServiceLocator.init(app); return app }

    /** As [init], then signs in to the stand-in portal with the demo line. */
    fun signedIn(): Application = init().also {
        runBlocking { ServiceLocator.xtream.login(StubServer.PORTAL, "demo", "demo").getOrThrow() }
    }
}
