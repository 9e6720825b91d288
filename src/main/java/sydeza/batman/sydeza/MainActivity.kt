/*
 * Offers two confirmed, irreversible clean-up actions on ZALROVIA data. One deletes this app's
 * ZALROVIA.db and broadcasts a removal action through ZalroviaSender. The other recursively
 * deletes a Zalrovia folder on external storage. Each button tap builds a new yes/no dialog, and
 * only YES runs the removal. On resume the write-storage permission is checked, the
 * permissionRequested flag (cleared in onStop) limits it to one request per visible period, and
 * onRequestPermissionsResult shows a long toast when the answer is a denial.
 */
package sydeza.batman.sydeza

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.widget.Button
import android.widget.Toast
import java.io.File

class MainActivity : Activity() {

    private val WRITE_EXTERNAL_STORAGE = "write external storage"
    private val REQUEST_WRITE_STORAGE = 112
    private val REQUEST_WRITE_EXTERNAL_STORAGE = 113
    /**
     * Holds checkPermissions' result, so it stays false when the permission is already held and
     * the check simply repeats on the next resume.
     */
    private var permissionRequested = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        this.init()
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume after a stop so a permission revoked while the activity was away
        // is requested again; the prompt only pauses it, so its answer is not followed by a new one.
        if (!permissionRequested) permissionRequested = this.checkPermissions()
    }

    override fun onStop() {
        super.onStop()
        permissionRequested = false
    }

    fun init() {
        val removeDatabase = findViewById<Button>(R.id.remove_database)
        val removeFiles = findViewById<Button>(R.id.remove_files)

        removeDatabase.setOnClickListener {
            showDialog("Removeing the ZALROVIA database is an action that cannot be undone. Are you sure you want to remove the ZALROVIA database?")
        }
        removeFiles.setOnClickListener {
            showDialogFiles("Removeing the ZALROVIA files is an action that cannot be undone. Are you sure you want to remove the ZALROVIA files?")
        }
    }

    fun showDialog(message: String) {
        val alertDialog = AlertDialog.Builder(this)
        // Declared before the listeners so the NO lambda can capture it; it is assigned by
        // create() before show(), so it is set whenever a button can be pressed.
        var dialog: Dialog? = null

        alertDialog.setTitle("Are You Sure?")
        alertDialog.setMessage(message)

        alertDialog.setPositiveButton("YES") { _, _ ->
            removeDatabase()
        }

        alertDialog.setNegativeButton("NO") { _, _ ->
            dialog!!.dismiss()
        }
        dialog = alertDialog.create()
        dialog.show()
    }

    fun showDialogFiles(message: String) {
        val alertDialog = AlertDialog.Builder(this)
        var dialog: Dialog? = null

        alertDialog.setTitle("Are You Sure?")
        alertDialog.setMessage(message)

        alertDialog.setPositiveButton("YES") { _, _ ->
            removeFiles()
        }

        alertDialog.setNegativeButton("NO") { _, _ ->
            dialog!!.dismiss()
        }
        dialog = alertDialog.create()
        dialog.show()
    }

    fun removeDatabase() {
        // Removes this app's own ZALROVIA.db first, then broadcasts so any receiver of the action
        // can drop its database too.
        deleteDatabase("ZALROVIA.db")
        val zalroviaSender = ZalroviaSender(application)
        zalroviaSender.sendRemoveDatabase()
    }

    fun removeFiles() {
        // Targets the Zalrovia folder at the external storage root, which needs the write permission
        // requested on resume.
        val dir = File(Environment.getExternalStorageDirectory().toString() + "/Zalrovia")
        deleteDirectory(dir)
    }

    /**
     * Depth-first: children are deleted before their parent because File.delete() fails on a
     * non-empty directory. Failures on children are ignored, and only the final delete of path
     * decides the result. A plain file skips the loop and is deleted directly, and a missing path
     * returns false.
     */
    fun deleteDirectory(path: File): Boolean {
        if (path.exists()) {
            // listFiles() is null when the path cannot be listed (not a directory, no access)
            val files: Array<File> = path.listFiles() ?: arrayOf()
            for (i in files.indices) {
                if (files[i].isDirectory) {
                    deleteDirectory(files[i])
                } else {
                    files[i].delete()
                }
            }
        }
        return path.delete()
    }

    /**
     * Returns true only when a request dialog was actually launched. Below API 23 the permission
     * is granted at install time, so nothing is requested and false is returned.
     */
    private fun checkPermissions(): Boolean {
        var requested: Boolean = false
        val permissions = ArrayList<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v(WRITE_EXTERNAL_STORAGE, "Permission is granted")
            } else {
                Log.v(WRITE_EXTERNAL_STORAGE, "Permission is revoked")
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
            if (!permissions.isEmpty()) {
                this.requestPermissions(permissions.toTypedArray(), REQUEST_WRITE_STORAGE)
                requested = true
            }
        } else {
            Log.v(WRITE_EXTERNAL_STORAGE, "Permission is granted")
        }
        return requested
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty permissions array means the request was interrupted before the user answered,
        // so nothing is shown.
        if (permissions.size > 0) {
            if (requestCode == REQUEST_WRITE_STORAGE) {
                // An empty grantResults is treated the same as a denial.
                if (grantResults.size <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this,
                            "The app was not allowed to write to your storage. Hence, it cannot function properly. Please consider granting it this permission.",
                            Toast.LENGTH_LONG)
                            .show()
                }
            } else if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.v(WRITE_EXTERNAL_STORAGE, "Permission: " + permissions[0] + "was " + grantResults[0])
                } else {
                    Toast.makeText(this, "The app was not allowed to write to your external storage. Hence, it cannot function properly. Please consider granting it this permission.", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
