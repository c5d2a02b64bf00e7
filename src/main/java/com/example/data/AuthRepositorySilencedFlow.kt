/*
 * Turns a Preferences flow into a flow of silenced strings. Each collect call starts its own
 * upstream collection through a new silenced collector.
 */
package com.example.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AuthRepositorySilencedFlow(
    private val upstream: Flow<Preferences>,
    private val repository: AuthRepository
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Each snapshot upstream yields exactly one set downstream, in the same order.
        upstream.collect(
            AuthRepositorySilencedCollector(collector, repository)
        )
    }
}
