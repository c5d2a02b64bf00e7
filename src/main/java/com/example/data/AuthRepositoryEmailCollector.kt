/*
 * Reads the stored email from each Preferences snapshot and passes it to the downstream collector,
 * which gets null when no email is stored.
 */
package com.example.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AuthRepositoryEmailCollector(
    private val downstream: FlowCollector<String?>,
    private val repository: AuthRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        emitEmail(downstream, repository, value)
    }

    private suspend fun emitEmail(
        downstream: FlowCollector<String?>,
        repository: AuthRepository,
        prefs: Preferences
    ) {
        // Nothing filters duplicates here, so a snapshot whose email has not changed still sends
        // the same value again.
        downstream.emit(prefs[repository.EMAIL_KEY])
    }
}
