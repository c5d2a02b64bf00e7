/*
 * The concrete SyncDatabase that Room drives. It creates, validates and tracks the single
 * sync_items table, and hands out one lazily built SyncDao_Impl. On open, the delegate creates the
 * tables in a fresh file, or checks that an existing table matches the expected columns exactly.
 * It then starts the invalidation tracker so that Flow queries such as getAllItems re-emit after
 * writes. No auto-migrations or specs are declared, so those collections come back empty.
 */
package com.example.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class SyncDatabase_Impl : SyncDatabase() {
  /**
   * Built on the first syncDao() call and reused after that, so each database instance has one
   * DAO.
   */
  private val _syncDao: Lazy<SyncDao> = lazy {
    SyncDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 2 matches the @Database annotation. The first hash is the same value that
    // createAllTables writes into room_master_table, which lets a later open detect a schema that
    // no longer fits.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2, "15d57c85d55dc4f6108bd69132ae68ee", "99053bde3882da3dc3da28d552c2f7ed") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // id is AUTOINCREMENT, so SQLite does not reuse a deleted item's id. Every other column is
        // NOT NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_items` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `message` TEXT NOT NULL, `payload` TEXT NOT NULL, `url` TEXT NOT NULL, `timestamp` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Row 42 records the schema hash so that a later open can compare it against this
        // delegate's hash.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '15d57c85d55dc4f6108bd69132ae68ee')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        // Used by the destructive fallback set in getDatabase: the table and its rows go before
        // createAllTables builds it again.
        connection.execSQL("DROP TABLE IF EXISTS `sync_items`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Without this step, writes would not notify observers of sync_items.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsSyncItems: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, SQL type, NOT NULL, primary-key position and default. The
        // position is 1 only for id and 0 for every other column, and no column has a default.
        _columnsSyncItems.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncItems.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncItems.put("message", TableInfo.Column("message", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncItems.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncItems.put("url", TableInfo.Column("url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncItems.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncItems: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSyncItems: TableInfo = TableInfo("sync_items", _columnsSyncItems, _foreignKeysSyncItems, _indicesSyncItems)
        val _existingSyncItems: TableInfo = read(connection, "sync_items")
        // Any difference in columns, foreign keys or indices fails validation. The message then
        // lists the expected and found schemas one after the other.
        if (!_infoSyncItems.equals(_existingSyncItems)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |sync_items(com.example.data.SyncItem).
              | Expected:
              |""".trimMargin() + _infoSyncItems + """
              |
              | Found:
              |""".trimMargin() + _existingSyncItems)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    // There are no shadow or view tables, so only sync_items itself is tracked for invalidation.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "sync_items")
  }

  public override fun clearAllTables() {
    // false means there are no foreign keys to defer. The call empties sync_items without dropping
    // it.
    super.performClear(false, "sync_items")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // SyncDao_Impl reports its own required converters, keyed by the DAO interface they serve.
    _typeConvertersMap.put(SyncDao::class, SyncDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Empty: the schema declares no auto-migrations, so version changes rely on the builder's
   * destructive fallback.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Reads the lazy field, so the first call here constructs the DAO.
   */
  public override fun syncDao(): SyncDao = _syncDao.value
}
