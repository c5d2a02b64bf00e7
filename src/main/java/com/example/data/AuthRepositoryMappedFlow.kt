package com.example.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collection is cold: every call to collect collects upstream again.
 */
class AuthRepositoryMappedFlow(private val upstream: Flow<String?>, private val repository: AuthRepository) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(AuthRepositoryMapCollector(collector, repository))
    }
}
