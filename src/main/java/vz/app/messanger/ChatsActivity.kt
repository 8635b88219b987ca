/*
 * Lists chat names in a ListView that a FirestoreService chats listener keeps current. onCreate
 * builds an empty adapter and starts the listener, and every callback replaces the adapter's
 * contents. onDestroy stops the listener before the superclass tears the screen down, so later
 * writes reach no destroyed view. firestoreService is lateinit, so onDestroy relies on onCreate
 * having run.
 */
package vz.app.messanger

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import vz.app.messanger.services.FirestoreService

class ChatsActivity : AppCompatActivity() {

    private lateinit var firestoreService: FirestoreService
    private lateinit var lvChats: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chats)

        lvChats = findViewById(R.id.lvChats)
        val chatsAdapter = ArrayAdapter<String>(this, android.R.layout.simple_list_item_1)
        lvChats.adapter = chatsAdapter

        firestoreService = FirestoreService(this)
        // Each snapshot holds the whole list in timestamp order, so the list is refilled from it.
        firestoreService.startChatsListener { chats ->
            chatsAdapter.clear()
            chatsAdapter.addAll(chats.map { it.name })
        }
    }

    override fun onDestroy() {
        firestoreService.stopChatsListener()
        super.onDestroy()
    }
}
