/*
 * Runs a handler once on a background thread; construction itself starts the task.
 */
package ru.telsadex.pravorostamobile.SOS.model.SOS_SPASS

import android.os.AsyncTask

class doAsync(val handler: () -> Unit) : AsyncTask<Void, Void, Void>(){
    init { execute() }

    override fun doInBackground(vararg params: Void?): Void? {
        handler()
        return null
    }
}
