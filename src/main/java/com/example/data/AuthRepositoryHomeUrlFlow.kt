/*
 * Turns a Preferences flow into a flow of the stored home URL. Each collect call starts its own
 * upstream collection through a new home URL collector.
 */
package com.example.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AuthRepositoryHomeUrlFlow(
    private val upstream: Flow<Preferences>,
    private val repository: AuthRepository
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // A collector is built per collect call, so no state is shared between separate collectors
        // of this flow.
        upstream.collect(
            AuthRepositoryHomeUrlCollector(collector, repository)
        )
    }
}
