/*
 * Room access to sync_items: an observable newest-first list, plus suspend writes for insert,
 * single delete, full clear and pruning by timestamp.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SyncDao {
    @Query("SELECT * FROM sync_items ORDER BY timestamp DESC")
    fun getAllItems(): Flow<List<SyncItem>>

    /**
     * REPLACE overwrites the row whose id already exists instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertItem(item: SyncItem)

    @Query("DELETE FROM sync_items WHERE id = :itemId")
    suspend fun deleteItem(itemId: Int)

    @Query("DELETE FROM sync_items")
    suspend fun deleteAll()

    /**
     * The comparison is a strict less-than, so a row stamped exactly at the cutoff is kept.
     */
    @Query("DELETE FROM sync_items WHERE timestamp < :olderThanMillis")
    suspend fun deleteOlderThan(olderThanMillis: Long)
}
