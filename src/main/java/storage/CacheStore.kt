/*
 * Keeps string preferences in the DataStore file cache.preferences_pb under the app's files
 * directory; store goes through edit, and both block the calling thread.
 */
package storage

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import java.io.File
import kotlinx.coroutines.runBlocking

/** DataStore di preferenze in un file sotto filesDir. */
class CacheStore(context: Context) {
    private val dataStore = PreferenceDataStoreFactory.create {
        File(context.filesDir, "cache.preferences_pb")
    }

    fun store(key: Preferences.Key<String>, value: String) {
        edit { it[key] = value }
    }

    fun edit(transform: (MutablePreferences) -> Any?) {
        // runBlocking waits for the suspending edit, which returns once the change has been
        // persisted.
        runBlocking { dataStore.edit { transform(it) } }
    }
}
