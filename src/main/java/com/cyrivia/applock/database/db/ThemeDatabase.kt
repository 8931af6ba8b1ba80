/*
 * Keeps one process-wide Room database named THEME_DATABASE holding only the theme table, built on
 * the first getInstance call and returned again on every later call.
 */
package com.cyrivia.applock.database.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.cyrivia.applock.database.dao.ThemeDao
import com.cyrivia.applock.database.model.Theme

@Database(entities = [Theme::class], version = 2)
abstract class ThemeDatabase : RoomDatabase() {
    abstract fun themeDao(): ThemeDao

    companion object {
        @Volatile
        private var INSTANCE: ThemeDatabase? = null

        fun getInstance(context: Context): ThemeDatabase {
            if (INSTANCE == null) {
                synchronized(this) {
                    // The build runs under the companion's lock. Main-thread queries are allowed,
                    // and raising the version without a migration drops and rebuilds the theme
                    // table, losing its stored rows.
                    INSTANCE =
                        Room.databaseBuilder(context, ThemeDatabase::class.java, "THEME_DATABASE")
                            .allowMainThreadQueries()
                            .fallbackToDestructiveMigration()
                            .build()
                }
            }
            return INSTANCE!!
        }
    }
}
