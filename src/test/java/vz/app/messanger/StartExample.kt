/*
 * Resolves the launch intent's component class by reflection and builds it with Robolectric's
 * setup(), which drives it through onCreate to onResume. It then prints the screen's class, its
 * title and isFinishing. The user is set before the build, since ProfileSetupActivity finishes
 * during setup when nobody is signed in.
 */
package vz.app.messanger

import android.app.Activity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The README's start: signs a user in on the auth stand-in and opens the manifest's launcher activity. */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        FirebaseAuth.getInstance().currentUser = FirebaseUser("demo-user", "demo@example.com")
        val app = RuntimeEnvironment.getApplication()
        // The !! fails the test with a NullPointerException if the manifest declares no launcher
        // activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(screen, launch).setup().get()
        println("Started ${activity.javaClass.simpleName}; showing: ${activity.title}, finishing: ${activity.isFinishing}")
    }
}
