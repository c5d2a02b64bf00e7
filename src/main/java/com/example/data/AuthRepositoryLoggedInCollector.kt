/*
 * Turns each Preferences snapshot into the login flag and passes it to the downstream collector.
 */
package com.example.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AuthRepositoryLoggedInCollector(
    private val downstream: FlowCollector<Boolean>,
    private val repository: AuthRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        emitLoggedIn(downstream, repository, value)
    }

    private suspend fun emitLoggedIn(
        downstream: FlowCollector<Boolean>,
        repository: AuthRepository,
        prefs: Preferences
    ) {
        // An absent flag is sent as false, so collectors always get a Boolean that is never null
        // and treat a missing entry as logged out.
        downstream.emit(prefs[repository.IS_LOGGED_IN_KEY] ?: false)
    }
}
