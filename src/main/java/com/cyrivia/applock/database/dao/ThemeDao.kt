/*
 * Room access to the theme table: inserts, update and delete, lookup and existence check by id, a
 * list sorted newest datetime first, a row count and a full clear.
 */
package com.cyrivia.applock.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.cyrivia.applock.database.model.Theme

@Dao
interface ThemeDao {
    @Insert
    fun insert(theme: Theme)

    @Update
    fun update(theme: Theme)

    @Delete
    fun delete(theme: Theme)

    /**
     * Room's default abort strategy applies, so an id already stored fails the insert.
     */
    @Insert
    fun insertAll(themes: List<Theme>)

    @Query("SELECT * FROM theme WHERE id = :id")
    fun getCurrentTheme(id: Int): Theme

    @Query("SELECT * FROM theme ORDER BY datetime DESC")
    fun getAllThemes(): List<Theme>

    @Query("SELECT COUNT(*) FROM theme")
    fun getSize(): Int

    @Query("DELETE FROM theme")
    fun deleteAll()

    @Query("SELECT EXISTS(SELECT * FROM theme WHERE id = :id)")
    fun isExistTheme(id: Int): Boolean
}
