/*
 * Turns each Preferences snapshot into the stored set of silenced strings and passes it to the
 * downstream collector.
 */
package com.example.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AuthRepositorySilencedCollector(
    private val downstream: FlowCollector<Set<String>>,
    private val repository: AuthRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        emitSilenced(downstream, repository, value)
    }

    private suspend fun emitSilenced(
        downstream: FlowCollector<Set<String>>,
        repository: AuthRepository,
        prefs: Preferences
    ) {
        // A missing entry becomes an empty set, so collectors never get null and can check
        // membership directly.
        downstream.emit(prefs[repository.SILENCIADOS_KEY] ?: emptySet())
    }
}
