package com.example.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AuthRepositoryEmailCollector(
    private val downstream: FlowCollector<String?>,
    private val repository: AuthRepository
) : FlowCollector<Any> {
    override suspend fun emit(value: Any): Unit {
        // Any value that is not Preferences makes this cast throw ClassCastException.
        return emitEmail(this@AuthRepositoryEmailCollector.downstream, this@AuthRepositoryEmailCollector.repository, value as Preferences)
    }

    private suspend fun emitEmail(
        downstream: FlowCollector<String?>,
        repository: AuthRepository,
        prefs: Preferences
    ): Unit {
        val data = prefs[repository.EMAIL_KEY]
        // A missing key is passed on as null, with no default substituted.
        return downstream.emit(data)
    }
}
