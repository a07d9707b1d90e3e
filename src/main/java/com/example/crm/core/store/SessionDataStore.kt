/*
 * The preferences file that holds the session tokens, kept apart from the server list.
 */
package com.example.crm.core.store

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "crm_session")
