/*
 * Collects a signed-in user's profile details, checks them and stores them in Firestore, then
 * opens the chat list. onCreate binds the views, fills the grade spinner and starts an
 * asynchronous load of branches. The branch spinner's listener keeps selectedBranchId matched to
 * an entry in branches. saveProfile reads that shared state, validates the form, checks that the
 * tag is free in "usernames", and writes the profile, the tag reservation and the PIN in one
 * batch.
 */
package vz.app.messanger.auth

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import vz.app.messanger.ChatsActivity
import vz.app.messanger.R
import vz.app.messanger.models.User

class ProfileSetupActivity : AppCompatActivity() {

    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    /**
     * Set in onCreate from the current user; if there is none, the activity finishes before any
     * view is bound.
     */
    private lateinit var userId: String

    private lateinit var etName: EditText
    private lateinit var etSurname: EditText
    private lateinit var etPatronymic: EditText
    private lateinit var spinnerGrade: Spinner
    private lateinit var spinnerBranch: Spinner
    private lateinit var etPhone: EditText
    private lateinit var etPinCode: EditText
    private lateinit var etTag: EditText
    private lateinit var btnSave: Button

    /**
     * Replaced as a whole by loadBranches; stays empty if the fetch fails.
     */
    private var branches = listOf<Branch>()
    /**
     * Stays empty until the spinner reports a selection, so saving before branches load stores an
     * empty branchId and an empty branchName.
     */
    private var selectedBranchId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_setup)

        userId = auth.currentUser?.uid ?: run {
            finish()
            return
        }

        etName = findViewById(R.id.etName)
        etSurname = findViewById(R.id.etSurname)
        etPatronymic = findViewById(R.id.etPatronymic)
        spinnerGrade = findViewById(R.id.spinnerGrade)
        spinnerBranch = findViewById(R.id.spinnerBranch)
        etPhone = findViewById(R.id.etPhone)
        etPinCode = findViewById(R.id.etPinCode)
        etTag = findViewById(R.id.etTag)
        btnSave = findViewById(R.id.btnSave)

        // Spinner positions 0 to 10 hold "1" to "11"; saveProfile turns a position back into a
        // grade by adding one.
        val grades = (1..11).map { it.toString() }
        val gradeAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, grades)
        spinnerGrade.adapter = gradeAdapter

        loadBranches()

        btnSave.setOnClickListener { saveProfile() }
    }

    private fun loadBranches() {
        lifecycleScope.launch {
            try {
                val snapshot = db.collection("branches").get().await()
                branches = snapshot.documents.map {
                    // A branch with no name field keeps its document id but shows as a blank
                    // entry.
                    Branch(it.id, it.getString("name") ?: "")
                }
                val branchNames = branches.map { it.name }
                val branchAdapter = ArrayAdapter(this@ProfileSetupActivity, android.R.layout.simple_spinner_item, branchNames)
                spinnerBranch.adapter = branchAdapter
                // Indexing branches by pos is valid only because branchNames was built from the
                // same list in the same order.
                spinnerBranch.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                        selectedBranchId = branches[pos].id
                    }
                    override fun onNothingSelected(parent: AdapterView<*>) {}
                }
            } catch (e: Exception) {
                // On any failure the branch spinner gets no adapter and branches stays empty, so a
                // save still goes through with empty branch fields.
                Toast.makeText(this@ProfileSetupActivity, "Ошибка загрузки филиалов", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun saveProfile() {
        val name = etName.text.toString().trim()
        val surname = etSurname.text.toString().trim()
        val patronymic = etPatronymic.text.toString().trim()
        // For example, position 4 gives grade 5.
        val grade = spinnerGrade.selectedItemPosition + 1
        val phone = etPhone.text.toString().trim()
        val pinCode = etPinCode.text.toString().trim()
        val tag = etTag.text.toString().trim()

        // Patronymic, phone and PIN are optional; only these three are required.
        if (name.isEmpty() || surname.isEmpty() || tag.isEmpty()) {
            Toast.makeText(this, "Имя, фамилия и тэг обязательны", Toast.LENGTH_SHORT).show()
            return
        }

        // An empty PIN passes and is stored as an empty string; otherwise exactly four digits are
        // needed, so "0123" passes while "123" or "12a4" fails.
        if (pinCode.isNotEmpty() && !pinCode.matches(Regex("\\d{4}"))) {
            Toast.makeText(this, "Пин-код должен состоять из 4 цифр", Toast.LENGTH_SHORT).show()
            return
        }

        lifecycleScope.launch {
            try {
                // The tag is used directly as the document id, and any existing document counts as
                // taken.
                val tagSnapshot = db.collection("usernames").document(tag).get().await()
                if (tagSnapshot.exists()) {
                    Toast.makeText(this@ProfileSetupActivity, "Тэг уже занят, выберите другой", Toast.LENGTH_SHORT).show()
                    return@launch
                }

                // branchName is looked up again by id, falling back to empty when no branch
                // matches.
                val user = User(
                    uid = userId,
                    email = auth.currentUser?.email ?: "",
                    name = name,
                    surname = surname,
                    patronymic = patronymic,
                    grade = grade,
                    branchId = selectedBranchId,
                    branchName = branches.find { it.id == selectedBranchId }?.name ?: "",
                    phone = phone,
                    tag = tag,
                    createdAt = System.currentTimeMillis(),
                    isSetupComplete = true
                )

                // Write the profile and reserve the tag for this user in one batch
                db.runBatch { batch ->
                    batch.set(db.collection("users").document(userId), user)
                    // This document, keyed by the tag and holding the owner's uid, is what later
                    // tag checks find.
                    batch.set(db.collection("usernames").document(tag), mapOf("uid" to userId))
                    // The PIN goes to the user's own private document, not into the profile that
                    // other users read through user search.
                    batch.set(db.collection("users").document(userId).collection("private").document("pin"), mapOf("pinCode" to pinCode))
                }.await()

                Toast.makeText(this@ProfileSetupActivity, "Профиль сохранён", Toast.LENGTH_SHORT).show()
                startActivity(Intent(this@ProfileSetupActivity, ChatsActivity::class.java))
                // Finishing removes the setup screen from the back stack once the profile is
                // saved.
                finish()
            } catch (e: Exception) {
                // The batch commits all three writes or none, so after an error the user can
                // correct the form and save again.
                Toast.makeText(this@ProfileSetupActivity, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Pairs a branch document id with its display name.
     */
    data class Branch(val id: String, val name: String)
}
