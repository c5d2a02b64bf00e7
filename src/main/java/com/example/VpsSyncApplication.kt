package com.example

import android.app.Application
import com.example.data.AuthRepository
import com.example.data.SyncDatabase
import com.example.data.SyncRepository
import com.example.data.getDataStore

/**
 * Holds one database and one of each repository per app process, so every component reaching this
 * Application shares the same instances.
 */
class VpsSyncApplication : Application() {
    // Lazy initialization of the database and repositories
    val database by lazy { SyncDatabase.getDatabase(this) }
    /**
     * Reading repository first also builds database, because it needs its DAO.
     */
    val repository by lazy { SyncRepository(database.syncDao()) }
    /**
     * Does not touch the database.
     */
    val authRepository by lazy { AuthRepository(getDataStore(this)) }
}
