/*
 * Room access to the App table: single-row insert, update and delete, a bulk insert that skips
 * packages already stored, locked-app list and count, two full orderings, lookup by package,
 * clearing, and setting one package's isLocking flag.
 */
package com.cyrivia.applock.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.cyrivia.applock.database.model.App

@Dao
interface AppDao {
    @Insert
    fun insert(app: App)

    @Update
    fun update(app: App)

    @Delete
    fun delete(app: App)

    // A listed app is kept as it is, with its lock state; only new ones are added.
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertAll(apps: List<App>)

    @Query("SELECT * FROM App WHERE isLocked = 1 ORDER BY isLocking DESC, name ASC")
    fun getLockedApp(): List<App>

    @Query("SELECT COUNT(*) FROM App WHERE isLocked = 1")
    fun getSizeAppLocked(): Int

    @Query("SELECT * FROM App ORDER BY isRecommendApp DESC, isLocked DESC, name COLLATE NOCASE ASC")
    fun getAllSearchApp(): List<App>

    /**
     * Non-system apps sort before system ones, since false is stored as 0; within each group,
     * locked and then recommended apps come first.
     */
    @Query("SELECT * FROM App ORDER BY isSystem, isLocked DESC, isRecommendApp DESC, name COLLATE NOCASE ASC")
    fun getAllApp(): List<App>

    @Query("SELECT * FROM App WHERE packageName = :packageName LIMIT 1")
    fun getAppByPackageName(packageName: String): App

    @Query("DELETE FROM App")
    fun deleteAllFile()

    @Query("UPDATE App SET isLocking = (:isLocking) WHERE packageName = :packageName")
    fun updateLockingApp(packageName: String, isLocking: Boolean)
}
