/*
 * Reads and deletes a legacy plain-text store in the app's private files directory, one id string
 * per line. loadIds returns an empty list when the context is null or the file is absent, and if
 * reading fails partway it keeps only the lines read so far. clear ignores whether the delete
 * succeeded.
 */
package app.core

import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader

class FileCookieStore(var fileName: String = "cookie.txt") : CookieStore {

    override fun loadIds(context: Context?): ArrayList<String> {
        val result = ArrayList<String>()

        context?.let {
            val file = it.getFileStreamPath(fileName)
            if (!file.exists()) return@let

            try {
                BufferedReader(InputStreamReader(it.openFileInput(fileName))).use { reader ->
                    var linea: String? = reader.readLine()

                    while (linea != null) {
                        result.add(linea)
                        linea = reader.readLine()
                    }
                }

            } catch (erreur: Exception) {
            }
        }
        return result
    }

    override fun clear(context: Context) {
        val file = context.getFileStreamPath(fileName)
        if (file.exists()) file.delete()
    }
}
