/*
 * Robolectric tests of ProfileSetupActivity over the in-memory Firestore. The form fills its
 * spinners and requires a name, a surname and a tag, plus a PIN of four digits when one is given.
 * On success it claims usernames/{tag}, stores the profile at users/{uid} with the PIN apart in
 * users/{uid}/private/pin, then opens ChatsActivity and finishes. Each step idles the main looper,
 * where Firestore callbacks and toasts arrive.
 */
package vz.app.messanger.auth

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import vz.app.messanger.ChatsActivity
import vz.app.messanger.R
import vz.app.messanger.models.User

@RunWith(RobolectricTestRunner::class)
class ProfileSetupActivityTest {
    private val db = FirebaseFirestore.getInstance()

    /**
     * A null uid signs everyone out, so the activity is built with no current user.
     */
    private fun open(uid: String?): ProfileSetupActivity {
        FirebaseAuth.getInstance().currentUser = uid?.let { FirebaseUser(it, "$it@school.ru") }
        return Robolectric.buildActivity(ProfileSetupActivity::class.java).setup().get().also { idle() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The defaults form a valid profile with an empty PIN, which the branch test shows is
     * accepted; only tag must be given.
     */
    private fun ProfileSetupActivity.save(name: String = "Иван", surname: String = "Петров", pin: String = "", tag: String) {
        findViewById<EditText>(R.id.etName).setText(name)
        findViewById<EditText>(R.id.etSurname).setText(surname)
        findViewById<EditText>(R.id.etPinCode).setText(pin)
        findViewById<EditText>(R.id.etTag).setText(tag)
        findViewById<Button>(R.id.btnSave).performClick()
        idle()
    }

    /**
     * Gives null when users/{uid} does not exist, which refusedProfilesWriteNothing relies on.
     */
    private fun saved(uid: String) = db.collection("users").document(uid).get().result.toObject(User::class.java)

    @Test
    fun opensForSignedInUserAndClosesWithoutOne() {
        val grades = open("u-open").findViewById<Spinner>(R.id.spinnerGrade).adapter
        assertEquals((1..11).map { it.toString() }, (0 until grades.count).map { grades.getItem(it) })
        assertTrue(open(null).isFinishing)
    }

    @Test
    fun branchesFillSpinnerAndPickedOneIsSaved() {
        db.collection("branches").document("b1").set(mapOf("name" to "Центр"))
        db.collection("branches").document("b2").set(mapOf("name" to "Север"))
        val activity = open("u-branch")
        val spinner = activity.findViewById<Spinner>(R.id.spinnerBranch)
        assertEquals(listOf("Центр", "Север"), (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) })
        // Position 1 is b2, so the saved profile must carry both its id and its name.
        spinner.setSelection(1)
        activity.save(tag = "branch-tag")
        assertEquals("b2" to "Север", saved("u-branch")!!.let { it.branchId to it.branchName })

        // Every call now fails, so loading branches reports an error toast; finally restores the
        // flag because the database is shared by the whole process.
        db.unavailable = true
        try {
            open("u-branch-failed")
        } finally {
            db.unavailable = false
        }
        assertEquals("Ошибка загрузки филиалов", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun savesProfileAndTagThenOpensChats() {
        val activity = open("u-save")
        // Index 4 is the fifth item, "5", which is why grade is expected to be saved as 5.
        activity.findViewById<Spinner>(R.id.spinnerGrade).setSelection(4)
        activity.save(pin = "1234", tag = "ivan")
        val user = saved("u-save")!!
        assertEquals(listOf("u-save@school.ru", "Иван", "Петров", "ivan"), listOf(user.email, user.name, user.surname, user.tag))
        // The PIN must not appear in the public profile; it is read back only from the private
        // subcollection.
        assertEquals(null, db.collection("users").document("u-save").get().result.get("pinCode"))
        assertEquals("1234", db.collection("users").document("u-save").collection("private").document("pin").get().result.getString("pinCode"))
        assertEquals(5, user.grade)
        assertTrue(user.isSetupComplete)
        // The tag is claimed as usernames/{tag}, holding the owner's uid.
        assertEquals("u-save", db.collection("usernames").document("ivan").get().result.getString("uid"))
        assertEquals("Профиль сохранён", ShadowToast.getTextOfLatestToast())
        assertEquals(ChatsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun refusedProfilesWriteNothing() {
        // Pre-claims "taken" for another uid so that the third save reaches the tag check.
        db.collection("usernames").document("taken").set(mapOf("uid" to "someone"))
        val activity = open("u-refused")
        // Each save fails a different check in turn (empty surname, a PIN containing a letter, a
        // taken tag), and the toast names which one.
        activity.save(surname = "", tag = "free")
        assertEquals("Имя, фамилия и тэг обязательны", ShadowToast.getTextOfLatestToast())
        activity.save(pin = "12a4", tag = "free")
        assertEquals("Пин-код должен состоять из 4 цифр", ShadowToast.getTextOfLatestToast())
        activity.save(tag = "taken")
        assertEquals("Тэг уже занят, выберите другой", ShadowToast.getTextOfLatestToast())
        assertEquals(null, saved("u-refused"))
        // The first two saves used "free"; a refused save must leave it unclaimed.
        assertFalse(db.collection("usernames").document("free").get().result.exists())
        assertFalse(activity.isFinishing)
    }
}
