package com.example.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AuthRepositorySilencedCollector(
    private val downstream: FlowCollector<Set<String>>,
    private val repository: AuthRepository
) : FlowCollector<Any> {
    override suspend fun emit(value: Any): Unit {
        // Throws ClassCastException if handed anything other than Preferences.
        return emitSilenced(this@AuthRepositorySilencedCollector.downstream, this@AuthRepositorySilencedCollector.repository, value as Preferences)
    }

    private suspend fun emitSilenced(
        downstream: FlowCollector<Set<String>>,
        repository: AuthRepository,
        prefs: Preferences
    ): Unit {
        val data = prefs[repository.SILENCIADOS_KEY]
        // A missing key becomes an empty set, so collectors never receive null.
        return downstream.emit(data ?: emptySet())
    }
}
