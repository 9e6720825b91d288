/*
 * Wraps an Application to send implicit broadcasts through its application context;
 * sendRemoveDatabase emits an Intent carrying only the REMOVE_DATABASE action.
 */
package sydeza.batman.sydeza

import android.app.Application
import android.content.Intent

class ZalroviaSender (val application: Application) {

    private val DATA_FIELD = "data"

    val REMOVE_DATABASE = "com.afrl.batman.zalrovia.reset.REMOVE_DATABASE"

    fun sendRemoveDatabase() {
        send(REMOVE_DATABASE)
    }

    private fun send(action: String) {
        application.applicationContext.sendBroadcast(Intent(action))
    }
}
