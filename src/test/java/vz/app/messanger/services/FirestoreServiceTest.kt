/*
 * Robolectric tests of FirestoreService over the in-memory Firestore, one per feature: sending and
 * listening to messages, creating group, private and tagged chats, typing status, and user and
 * group search. Service calls answer through callbacks, some from IO threads. So result() passes a
 * callback that fills a fresh queue, and next() waits on it. Tests use distinct uids and chat ids
 * because the database lives for the whole process.
 */
package vz.app.messanger.services

import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import vz.app.messanger.models.Message
import vz.app.messanger.models.User

@RunWith(RobolectricTestRunner::class)
class FirestoreServiceTest {
    private val db = FirebaseFirestore.getInstance()
    private val service = FirestoreService(RuntimeEnvironment.getApplication())

    private fun signIn(uid: String) {
        FirebaseAuth.getInstance().currentUser = FirebaseUser(uid, "$uid@school.ru")
    }

    /** Runs the main thread until a callback has put a result in the queue (some come from IO). */
    private fun <T> next(results: LinkedBlockingQueue<T>): T {
        // Idling alternates with polls of up to 20 ms, so 100 rounds give a callback about two
        // seconds.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            results.poll(20, MILLISECONDS)?.let { return it }
        }
        throw AssertionError("no callback")
    }

    private fun <T : Any> result(call: ((T) -> Unit) -> Unit) = next(LinkedBlockingQueue<T>().also { queue -> call { queue.put(it) } })

    /**
     * Splits at the last slash, so "chats/x/messages/id" reads document id of collection
     * chats/x/messages.
     */
    private fun document(path: String) = db.collection(path.substringBeforeLast('/')).document(path.substringAfterLast('/')).get().result

    @Test
    fun sendMessageAddsMessageAndGivesItsId() {
        signIn("u-send")
        val id = result { service.sendMessage("chat-send", "Привет", it) }
        assertEquals("Привет", document("chats/chat-send/messages/$id").getString("text"))

        // With every call failing, sendMessage must still call back, with an empty id.
        db.unavailable = true
        try {
            assertEquals("", result { service.sendMessage("chat-send", "Привет", it) })
        } finally {
            db.unavailable = false
        }
    }

    @Test
    fun messagesListenerGivesMessagesByTimestampLive() {
        val messages = db.collection("chats").document("chat-live").collection("messages")
        messages.document("m2").set(Message(chatId = "chat-live", senderId = "a", text = "второе", timestamp = 2))
        messages.document("m1").set(Message(chatId = "chat-live", senderId = "b", text = "первое", timestamp = 1))
        val seen = LinkedBlockingQueue<List<Message>>()
        service.startMessagesListener("chat-live") { seen.put(it) }
        // m2 is written first, so getting m1 first shows the listener sorts by timestamp rather
        // than keeping write order.
        assertEquals(listOf("m1" to "первое", "m2" to "второе"), next(seen).map { it.id to it.text })

        signIn("u-live")
        result { service.sendMessage("chat-live", "третье", it) }
        val last = next(seen).last()
        // The send raises a second snapshot; the signed-in uid becomes senderId, and senderName is
        // expected as "User".
        assertEquals(listOf("chat-live", "u-live", "User", "третье"), listOf(last.chatId, last.senderId, last.senderName, last.text))
    }

    @Test
    fun createChatWritesGroupWithCreatorAndIndexesItForEveryMember() {
        signIn("u-creator")
        val id = result { service.createChat("Класс", listOf("u-a", "u-b"), it) }
        // The creator is appended after the given members, and each member gets a
        // users/{uid}/chats entry carrying the chat name.
        assertEquals(listOf("u-a", "u-b", "u-creator"), document("chats/$id").get("members"))
        assertEquals(listOf("Класс", "Класс"), listOf("u-creator", "u-a").map { document("users/$it/chats/$id").getString("name") })
    }

    @Test
    fun typingStatusIsListenedUntilCleared() {
        signIn("u-typing")
        val seen = LinkedBlockingQueue<List<String>>()
        service.listenTyping("chat-typing") { seen.put(it) }
        // The first snapshot is empty; setting and then clearing the status each produce one
        // update.
        assertEquals(emptyList<String>(), next(seen))
        service.setTypingStatus("chat-typing", true)
        assertEquals(listOf("u-typing"), next(seen))
        service.setTypingStatus("chat-typing", false)
        assertEquals(emptyList<String>(), next(seen))
    }

    @Test
    fun searchUsersMatchesEmailPrefix() {
        val anna = User(uid = "u-anna", email = "anna.search@school.ru", name = "Анна", grade = 7, isSetupComplete = true)
        db.collection("users").document("u-anna").set(anna)
        db.collection("users").document("u-boris").set(User(uid = "u-boris", email = "boris.search@school.ru"))
        assertEquals(listOf(anna), result { service.searchUsers("  ANNA.S ", it) })
        assertEquals(emptyList<User>(), result { service.searchUsers("  ", it) })
    }

    @Test
    fun searchGroupsFindsOnlyGroupsByNamePrefix() {
        db.collection("chats").document("g-dev").set(mapOf("type" to "group", "name" to "Dev team", "timestamp" to 5L))
        db.collection("chats").document("p-dev").set(mapOf("type" to "private", "name" to "Dev chat"))
        // p-dev shares the name prefix but its type is private, so only g-dev is returned.
        assertEquals(listOf("g-dev" to "Dev team"), result { service.searchGroups("Dev", it) }.map { it.id to it.name })
    }

    @Test
    fun privateChatIsCreatedOnceForBoth() {
        signIn("u-me")
        val id = result { service.createPrivateChat("u-friend", it) }
        assertEquals(listOf("u-me", "u-friend"), document("chats/$id").get("participants"))
        assertTrue(document("users/u-friend/chats/$id").exists())
        // A second call returns the existing chat's id; a chat with oneself gives "".
        assertEquals(id, result { service.createPrivateChat("u-friend", it) })
        assertEquals("", result { service.createPrivateChat("u-me", it) })
    }

    @Test
    fun groupChatWritesChatTagAndMembersAndRefusesTakenTag() {
        signIn("u-admin")
        val id = result { service.createGroupChat("Кружок", "robots", listOf("u-x", "u-admin"), it) }
        assertNotEquals("", id)
        // u-admin is already a member, so the list stays as given, with no duplicate.
        assertEquals(listOf("u-x", "u-admin"), document("chats/$id").get("members"))
        assertEquals(id, document("groupTags/robots").getString("chatId"))
        assertTrue(listOf("u-x", "u-admin").all { document("users/$it/chats/$id").exists() })
        // "robots" is held by the first chat, so the call gives "" and writes no chat entry for
        // u-y.
        assertEquals("", result { service.createGroupChat("Другой", "robots", listOf("u-y"), it) })
        assertEquals(emptyList<Any>(), db.collection("users").document("u-y").collection("chats").get().result.documents)
    }
}
