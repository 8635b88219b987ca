/*
 * Robolectric test that ChatsActivity shows the names in users/{uid}/chats for the signed-in uid,
 * in ascending timestamp order. It checks that the list updates when a chat is added and stops
 * updating once the activity is destroyed. Snapshot callbacks are posted to the main looper, so
 * shown() idles it before reading the adapter.
 */
package vz.app.messanger

import android.os.Looper
import android.widget.ListView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatsActivityTest {
    @Test
    fun listsChatsByTimestampLiveUntilClosed() {
        FirebaseAuth.getInstance().currentUser = FirebaseUser("u-chats", "chats@school.ru")
        val chats = FirebaseFirestore.getInstance().collection("users").document("u-chats").collection("chats")
        // c1 is written before c2 yet has the larger timestamp, so a list kept in write order
        // would fail the next check.
        chats.document("c1").set(mapOf("id" to "c1", "name" to "Физика", "timestamp" to 20L))
        chats.document("c2").set(mapOf("id" to "c2", "name" to "Алгебра", "timestamp" to 10L))
        val controller = Robolectric.buildActivity(ChatsActivity::class.java).setup()
        val list = controller.get().findViewById<ListView>(R.id.lvChats)
        fun shown(): List<Any> {
            shadowOf(Looper.getMainLooper()).idle()
            return (0 until list.adapter.count).map { list.adapter.getItem(it) }
        }
        assertEquals(listOf("Алгебра", "Физика"), shown())

        chats.document("c3").set(mapOf("id" to "c3", "name" to "Химия", "timestamp" to 30L))
        assertEquals(listOf("Алгебра", "Физика", "Химия"), shown())

        // Destroy runs onDestroy, which stops the listener, so c4 written afterwards must not
        // appear.
        controller.pause().stop().destroy()
        chats.document("c4").set(mapOf("id" to "c4", "name" to "Биология", "timestamp" to 40L))
        assertEquals(listOf("Алгебра", "Физика", "Химия"), shown())
    }
}
