package live.xproject.xplay

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Registers androidx's ComponentActivity, which compose's createComposeRule launches to host a
 * screen (library manifests are not merged here). Use it as @get:Rule(order = 0).
 */
class HostActivity : ExternalResource() {
    override fun before() {
        val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
        shadowOf(ctx.packageManager).addActivityIfNotPresent(ComponentName(ctx, ComponentActivity::class.java))
    }
}
