package com.example.`data`

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.Int
import kotlin.Long
import kotlin.String
import kotlin.Suppress
import kotlin.Unit
import kotlin.collections.List
import kotlin.collections.MutableList
import kotlin.collections.mutableListOf
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class SyncDao_Impl(
  __db: RoomDatabase,
) : SyncDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSyncItem: EntityInsertAdapter<SyncItem>
  init {
    this.__db = __db
    this.__insertAdapterOfSyncItem = object : EntityInsertAdapter<SyncItem>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `sync_items` (`id`,`title`,`message`,`payload`,`url`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SyncItem) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.message)
        statement.bindText(4, entity.payload)
        statement.bindText(5, entity.url)
        statement.bindLong(6, entity.timestamp)
      }
    }
  }

  public override suspend fun insertItem(item: SyncItem): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSyncItem.insert(_connection, item)
  }

  public override fun getAllItems(): Flow<List<SyncItem>> {
    val _sql: String = "SELECT * FROM sync_items ORDER BY timestamp DESC"
    return createFlow(__db, false, arrayOf("sync_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<SyncItem> = mutableListOf()
        while (_stmt.step()) {
          val _item: SyncItem
          val _tmpId: Int = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpTitle: String = _stmt.getText(_columnIndexOfTitle)
          val _tmpMessage: String = _stmt.getText(_columnIndexOfMessage)
          val _tmpPayload: String = _stmt.getText(_columnIndexOfPayload)
          val _tmpUrl: String = _stmt.getText(_columnIndexOfUrl)
          val _tmpTimestamp: Long = _stmt.getLong(_columnIndexOfTimestamp)
          _item = SyncItem(_tmpId, _tmpTitle, _tmpMessage, _tmpPayload, _tmpUrl, _tmpTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteItem(itemId: Int) {
    val _sql: String = "DELETE FROM sync_items WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, itemId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAll() {
    val _sql: String = "DELETE FROM sync_items"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteOlderThan(olderThanMillis: Long) {
    val _sql: String = "DELETE FROM sync_items WHERE timestamp < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, olderThanMillis)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
