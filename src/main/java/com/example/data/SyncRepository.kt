/*
 * Forwards each call unchanged to the given SyncDao. allItems is the DAO's flow, taken once when
 * the repository is built.
 */
package com.example.data

import kotlinx.coroutines.flow.Flow

class SyncRepository(private val syncDao: SyncDao) {
    val allItems: Flow<List<SyncItem>> = syncDao.getAllItems()

    suspend fun insert(item: SyncItem) {
        syncDao.insertItem(item)
    }

    suspend fun delete(itemId: Int) {
        syncDao.deleteItem(itemId)
    }

    suspend fun clear() {
        syncDao.deleteAll()
    }

    suspend fun deleteOlderThan(olderThanMillis: Long) {
        syncDao.deleteOlderThan(olderThanMillis)
    }
}
