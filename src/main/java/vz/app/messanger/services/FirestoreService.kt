/*
 * Wraps Firestore reads and writes for a chat app: live listeners for a user's chat list, a chat's
 * messages and its typing markers, plus message sending, user and group search, and chat creation.
 * Every operation reads the signed-in user's uid from FirebaseAuth, and most return silently when
 * no one is signed in. Results go back through callbacks. Chat creation writes a document under
 * "chats" and a matching entry under each member's users/{uid}/chats, which startChatsListener
 * then observes. Listeners for messages and typing are returned for the caller to remove, while
 * the chat-list listener is kept in a field and removed with stopChatsListener.
 */
package vz.app.messanger.services

import android.content.Context
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import vz.app.messanger.models.Chat
import vz.app.messanger.models.Message
import vz.app.messanger.models.User

class FirestoreService(private val context: Context) {
    private val db = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()
    /**
     * Holds only the chat-list registration; the message and typing listeners are returned to
     * their callers instead.
     */
    private var chatsListener: ListenerRegistration? = null

    /**
     * Слушаем чаты текущего пользователя
     */
    fun startChatsListener(callback: (List<Chat>) -> Unit) {
        // With no signed-in user no listener is attached and the callback is never invoked.
        val userId = auth.currentUser?.uid ?: return

        chatsListener = db.collection("users")
            .document(userId)
            .collection("chats")
            .orderBy("timestamp")
            .addSnapshotListener { snapshot, e ->
                // On an error the last list stays as it was instead of being cleared.
                if (e != null) return@addSnapshotListener
                // Documents that cannot be mapped are dropped, and each Chat takes its id from the
                // document id, so a document "abc" yields a Chat with id "abc" whatever its stored
                // fields say.
                val chats = snapshot?.documents?.mapNotNull { doc ->
                    doc.toObject(Chat::class.java)?.copy(id = doc.id)
                } ?: emptyList()
                callback(chats)
            }
    }

    /**
     * Остановка слушателя чатов
     */
    fun stopChatsListener() {
        // Removing stops further snapshot callbacks, but the field still holds the removed
        // registration.
        chatsListener?.remove()
    }

    /**
     * Отправка сообщения
     */
    fun sendMessage(chatId: String, text: String, callback: (String) -> Unit) {
        // With no signed-in user the method returns without ever calling the callback.
        val userId = auth.currentUser?.uid ?: return
        // The timestamp comes from the sender's device clock, so message order in
        // startMessagesListener follows sender clocks, not server time.
        val timestamp = System.currentTimeMillis()

        val messageData = hashMapOf(
            "chatId" to chatId,
            "senderId" to userId,
            "senderName" to "User", // можно заменить на реальное имя
            "text" to text,
            "timestamp" to timestamp
        )

        // A fresh scope is created per call, so the callback runs on an IO thread and UI callers
        // must switch to the main thread themselves.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val ref = db.collection("chats").document(chatId)
                    .collection("messages")
                    .add(messageData)
                    .await()
                // On success the callback receives the generated message id; any failure yields
                // "", so callers test for an empty string.
                callback(ref.id)
            } catch (e: Exception) {
                callback("")
            }
        }
    }

    /**
     * Слушаем сообщения в чате
     */
    fun startMessagesListener(chatId: String, callback: (List<Message>) -> Unit): ListenerRegistration {
        // The caller owns the returned registration and must remove it to stop the updates.
        return db.collection("chats").document(chatId)
            .collection("messages")
            .orderBy("timestamp")
            .addSnapshotListener { snapshot, e ->
                // On an error the last list stays as it was instead of being cleared.
                if (e != null) return@addSnapshotListener
                val messages = snapshot?.documents?.mapNotNull { doc ->
                    doc.toObject(Message::class.java)?.copy(id = doc.id)
                } ?: emptyList()
                callback(messages)
            }
    }

    /**
     * Создание группового чата
     */
    fun createChat(name: String, memberIds: List<String>, callback: (String) -> Unit) {
        val userId = auth.currentUser?.uid ?: return
        val timestamp = System.currentTimeMillis()

        // Here the creator is appended without deduplication, so memberIds ["a","me"] from user
        // "me" stores ["a","me","me"] and sets that user's entry twice.
        val chatData = hashMapOf(
            "name" to name,
            "members" to memberIds + userId,
            "timestamp" to timestamp,
            "isGroup" to true
        )

        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The chat document is written first because its generated id keys each member's
                // entry below.
                val chatRef = db.collection("chats").add(chatData).await()
                val chatId = chatRef.id

                val userChat = mapOf("id" to chatId, "name" to name, "timestamp" to timestamp)

                // Every member, the creator included, gets a users/{uid}/chats entry.
                (memberIds + userId).forEach { uid ->
                    db.collection("users").document(uid)
                        .collection("chats").document(chatId)
                        .set(userChat).await()
                }

                // The entry writes run one after another, each awaited; a failure partway leaves
                // the chat and earlier entries in place while the callback gets "".
                callback(chatId)

            } catch (e: Exception) {
                callback("")
            }
        }
    }

    /**
     * Обновление статуса печатает
     */
    fun setTypingStatus(chatId: String, isTyping: Boolean) {
        val userId = auth.currentUser?.uid ?: return
        // Keying the document by user id gives each user at most one typing marker per chat.
        val typingRef = db.collection("chats").document(chatId)
            .collection("typing").document(userId)

        // Neither write is awaited or checked, so failures are not reported to the caller.
        if (isTyping) {
            typingRef.set(mapOf("timestamp" to System.currentTimeMillis()))
        } else {
            typingRef.delete()
        }
    }

    /**
     * Слушаем, кто в чате печатает
     */
    fun listenTyping(chatId: String, callback: (List<String>) -> Unit): ListenerRegistration {
        // Reports the ids of the typing documents, which are user ids; on an error the snapshot is
        // null, so the callback gets an empty list.
        return db.collection("chats").document(chatId)
            .collection("typing")
            .addSnapshotListener { snapshot, e ->
                val typingUsers = snapshot?.documents?.mapNotNull { it.id } ?: emptyList()
                callback(typingUsers)
            }
    }

    /**
     * Поиск пользователей по email
     */
    fun searchUsers(query: String, callback: (List<User>) -> Unit) {
        val normalizedQuery = query.trim().lowercase()

        if (normalizedQuery.isEmpty()) {
            callback(emptyList())
            return
        }

        val queryRef = db.collection("users")
            .whereGreaterThanOrEqualTo("email", normalizedQuery)
            .whereLessThanOrEqualTo("email", normalizedQuery + '\uf8ff') // верхняя граница для поиска по префиксу
            .limit(20)

        queryRef.get()
            .addOnSuccessListener { snapshot ->
                val users = snapshot.documents.mapNotNull { it.toObject(User::class.java) }
                callback(users)
            }
            .addOnFailureListener {
                callback(emptyList())
            }
    }

    fun searchGroups(query: String, callback: (List<Chat>) -> Unit) {
        // The name is only trimmed, not lowercased, so group matching is case-sensitive.
        val normalizedQuery = query.trim()

        if (normalizedQuery.isEmpty()) {
            callback(emptyList())
            return
        }

        // Only chats stored with type "group" match; createGroupChat writes that field.
        val queryRef = db.collection("chats")
            .whereEqualTo("type", "group")
            .whereGreaterThanOrEqualTo("name", normalizedQuery)
            .whereLessThanOrEqualTo("name", normalizedQuery + '\uf8ff')
            .limit(20)

        queryRef.get()
            .addOnSuccessListener { snapshot ->
                val groups = snapshot.documents.mapNotNull {
                    it.toObject(Chat::class.java)?.copy(id = it.id)
                }
                callback(groups)
            }
            .addOnFailureListener {
                callback(emptyList())
            }
    }


    fun createPrivateChat(otherUserId: String, callback: (String) -> Unit) {
        val currentUserId = auth.currentUser?.uid ?: return

        // Opening a chat with oneself is rejected with "".
        if (currentUserId == otherUserId) {
            callback("")
            return
        }

        // Fetches every private chat that includes the current user, then filters on the client
        // for the other user.
        db.collection("chats")
            .whereEqualTo("type", "private")
            .whereArrayContains("participants", currentUserId)
            .get()
            .addOnSuccessListener { snapshot ->
                var existingChatId: String? = null

                for (doc in snapshot.documents) {
                    // A missing or non-list participants field casts to null and the document is
                    // skipped.
                    val participants = doc.get("participants") as? List<*>
                    if (participants != null && participants.contains(otherUserId)) {
                        existingChatId = doc.id
                        break
                    }
                }

                if (existingChatId != null) {
                    callback(existingChatId)
                    return@addOnSuccessListener
                }

                // document() generates an id locally without writing, so the batch can refer to
                // the chat before it exists.
                val chatId = db.collection("chats").document().id

                val chatData = hashMapOf(
                    "type" to "private",
                    "participants" to listOf(currentUserId, otherUserId),
                    "timestamp" to System.currentTimeMillis(),
                    "lastMessage" to ""
                )

                // The chat document and both users' entries are committed together: either all
                // three are written or none.
                db.runBatch { batch ->

                batch.set(db.collection("chats").document(chatId), chatData)

                batch.set(
                    db.collection("users").document(currentUserId)
                        .collection("chats").document(chatId),
                    mapOf("id" to chatId, "timestamp" to System.currentTimeMillis())
                )

                batch.set(
                    db.collection("users").document(otherUserId)
                        .collection("chats").document(chatId),
                    mapOf("id" to chatId, "timestamp" to System.currentTimeMillis())
                )

                }
                    .addOnSuccessListener { callback(chatId) }
                    .addOnFailureListener { callback("") }
            }
            .addOnFailureListener {
                callback("")
            }
    }

    fun createGroupChat(
        groupName: String,
        groupTag: String,
        memberIds: List<String>,
        callback: (String) -> Unit
    ) {
        val currentUserId = auth.currentUser?.uid ?: return
        // distinct keeps the creator from appearing twice, so ["a","me"] from user "me" stays
        // ["a","me"].
        val allMembers = (memberIds + currentUserId).distinct()
        val timestamp = System.currentTimeMillis()

        // A document under groupTags marks a tag as taken; an existing one makes creation fail
        // with "".
        db.collection("groupTags").document(groupTag).get()
            .addOnSuccessListener { doc ->
                if (doc.exists()) {
                    callback("")
                    return@addOnSuccessListener
                }

                val chatId = db.collection("chats").document().id

                val chatData = hashMapOf(
                    "type" to "group",
                    "name" to groupName,
                    "groupTag" to groupTag,
                    "members" to allMembers,
                    "admins" to listOf(currentUserId),
                    "timestamp" to timestamp,
                    "lastMessage" to ""
                )

                // One batch writes the chat, claims the tag and adds one entry per member, so it
                // grows with the member count.
                db.runBatch { batch ->

                // chat
                batch.set(db.collection("chats").document(chatId), chatData)

                // tag
                batch.set(
                    db.collection("groupTags").document(groupTag),
                    mapOf("chatId" to chatId)
                )

                // users
                allMembers.forEach { uid ->
                    batch.set(
                        db.collection("users").document(uid)
                            .collection("chats").document(chatId),
                        mapOf(
                            "id" to chatId,
                            "name" to groupName,
                            "timestamp" to timestamp
                        )
                    )
                }

                }
                    .addOnSuccessListener { callback(chatId) }
                    .addOnFailureListener { callback("") }
            }
            .addOnFailureListener {
                // A failed tag lookup reports "" just like a taken tag, so callers cannot tell the
                // two cases apart.
                callback("")
            }
    }

}
