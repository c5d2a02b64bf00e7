/*
 * Turns a Preferences flow into a flow of the login flag. Each collect call runs its own upstream
 * collection through a new login collector.
 */
package com.example.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AuthRepositoryLoggedInFlow(
    private val upstream: Flow<Preferences>,
    private val repository: AuthRepository
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // The upstream flow is re-collected for each subscriber, and this wrapper does no sharing
        // or caching of its own.
        upstream.collect(
            AuthRepositoryLoggedInCollector(collector, repository)
        )
    }
}
