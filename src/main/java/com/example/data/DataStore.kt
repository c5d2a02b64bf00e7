package com.example.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile

/**
 * As preferências do app num arquivo só. Quem chama guarda a instância (VpsSyncApplication), pois
 * o DataStore exige um único objeto ativo por arquivo no processo.
 */
fun getDataStore(context: Context): DataStore<Preferences> =
    PreferenceDataStoreFactory.create { context.applicationContext.preferencesDataStoreFile("settings") }
