/*
 * Turns a Preferences flow into a flow of the stored email. Each collect call starts its own
 * upstream collection through a new email collector.
 */
package com.example.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AuthRepositoryEmailFlow(
    private val upstream: Flow<Preferences>,
    private val repository: AuthRepository
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Collecting suspends for as long as upstream keeps emitting, and each snapshot is handed
        // on before the next one arrives.
        upstream.collect(
            AuthRepositoryEmailCollector(collector, repository)
        )
    }
}
