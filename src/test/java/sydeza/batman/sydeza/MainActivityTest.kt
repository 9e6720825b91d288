/*
 * Robolectric tests drive MainActivity through its two buttons and its request for storage access,
 * then check the database file, the files on external storage, the broadcasts and the toasts. Each
 * test builds its own activity with start or a controller. The answer helper clicks a button,
 * checks that the newest alert dialog asks for confirmation, presses one dialog button and then
 * drains the main looper. Permission state is held on the shared application object, so a grant
 * made inside a test affects every activity that test starts afterwards.
 */
package sydeza.batman.sydeza

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * setup() takes the activity through create, start and resume until it is visible, so its
     * views and its permission request already exist when this returns.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun answer(activity: MainActivity, buttonId: Int, which: Int) {
        // The click must come first because getLatestAlertDialog returns the newest dialog, which
        // this click creates.
        activity.findViewById<Button>(buttonId).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Are You Sure?", shadowOf(dialog).title)
        dialog.getButton(which).performClick()
        // Idling the main looper runs any work the click posted, so the asserts that follow see
        // its effects.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startShowsBothButtonsAndRequestsStorageOnlyWhenNotGranted() {
        val activity = start()
        for (id in intArrayOf(R.id.remove_database, R.id.remove_files)) {
            val button = activity.findViewById<Button>(id)
            assertEquals(View.VISIBLE, button.visibility)
            assertTrue(button.text.isNotEmpty())
        }
        val request = shadowOf(activity).lastRequestedPermission
        // The tests below pass this same request code 112 back into onRequestPermissionsResult.
        assertEquals(112, request.requestCode)
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The permission was granted on the application first, so the new activity makes no
        // request and the shadow reports null.
        assertNull(shadowOf(start()).lastRequestedPermission)
    }

    @Test
    fun removeDatabaseDeletesOnYesAndBroadcastsKeepsOnNo() {
        val activity = start()
        activity.openOrCreateDatabase("ZALROVIA.db", 0, null).close()
        val database = activity.getDatabasePath("ZALROVIA.db")
        // Both the No and the Yes checks below read this one list object.
        val broadcasts = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents

        // No is answered first, so the database still exists when Yes is tested.
        answer(activity, R.id.remove_database, AlertDialog.BUTTON_NEGATIVE)
        assertTrue(database.exists())
        assertTrue(broadcasts.isEmpty())

        answer(activity, R.id.remove_database, AlertDialog.BUTTON_POSITIVE)
        assertFalse(database.exists())
        assertEquals(listOf("com.afrl.batman.zalrovia.reset.REMOVE_DATABASE"), broadcasts.map { it.action })
    }

    @Test
    fun removeFilesDeletesZalroviaTreeOnYesOnlyAndKeepsSibling() {
        val activity = start()
        val root = Environment.getExternalStorageDirectory()
        val zalrovia = File(root, "Zalrovia")
        File(zalrovia, "a/b").mkdirs()
        // A file two folders deep shows that deletion removes the whole tree and not just an empty
        // top folder.
        File(zalrovia, "a/b/deep.txt").writeText("x")
        // A file outside Zalrovia must survive, which shows the deletion stays inside that tree.
        val sibling = File(root, "Other/keep.txt")
        sibling.parentFile!!.mkdirs()
        sibling.writeText("x")

        answer(activity, R.id.remove_files, AlertDialog.BUTTON_NEGATIVE)
        assertTrue(File(zalrovia, "a/b/deep.txt").exists())

        answer(activity, R.id.remove_files, AlertDialog.BUTTON_POSITIVE)
        assertFalse(zalrovia.exists())
        assertTrue(sibling.exists())
    }

    @Test
    fun permissionRefusalOrEmptyAnswerShowsToastGrantDoesNotAndIsNotAskedAgainAtOnce() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)

        // The toast count counts up 0, 1, 2: a grant adds nothing, while a denial and an empty
        // result array each add one toast.
        activity.onRequestPermissionsResult(112, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(0, ShadowToast.shownToastCount())

        activity.onRequestPermissionsResult(112, permissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(1, ShadowToast.shownToastCount())
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The app was not allowed to write to your storage."))

        activity.onRequestPermissionsResult(112, permissions, intArrayOf())
        assertEquals(2, ShadowToast.shownToastCount())

        // The prompt only pauses the activity; a return from another screen asks again.
        val request = shadowOf(activity).lastRequestedPermission
        controller.pause().resume()
        assertSame(request, shadowOf(activity).lastRequestedPermission)
        controller.pause().stop().restart().resume()
        assertNotSame(request, shadowOf(activity).lastRequestedPermission)
    }
}
