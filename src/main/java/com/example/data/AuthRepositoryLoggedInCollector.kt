package com.example.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AuthRepositoryLoggedInCollector(
    private val downstream: FlowCollector<Boolean>,
    private val repository: AuthRepository
) : FlowCollector<Any> {
    override suspend fun emit(value: Any): Unit {
        // Any value that is not Preferences makes this cast throw ClassCastException.
        return emitLoggedIn(this@AuthRepositoryLoggedInCollector.downstream, this@AuthRepositoryLoggedInCollector.repository, value as Preferences)
    }

    private suspend fun emitLoggedIn(
        downstream: FlowCollector<Boolean>,
        repository: AuthRepository,
        prefs: Preferences
    ): Unit {
        val data = prefs[repository.IS_LOGGED_IN_KEY]
        // An absent flag counts as logged out, so downstream always gets a non-null Boolean.
        return downstream.emit(data ?: false)
    }
}
