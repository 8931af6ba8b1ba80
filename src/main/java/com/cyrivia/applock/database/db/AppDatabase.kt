/*
 * Keeps one process-wide Room database named APP_DATABASE holding only the App table, built on the
 * first getInstance call and returned again on every later call.
 */
package com.cyrivia.applock.database.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.cyrivia.applock.database.dao.AppDao
import com.cyrivia.applock.database.model.App

@Database(entities = [App::class], version = 3)
abstract class AppDatabase : RoomDatabase() {
    abstract fun appDao(): AppDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase {
            if (INSTANCE == null) {
                synchronized(this) {
                    // The build runs under the companion's lock. Queries may run on the main
                    // thread, and a version change with no migration drops and rebuilds the table,
                    // losing stored lock states.
                    INSTANCE =
                        Room.databaseBuilder(context, AppDatabase::class.java, "APP_DATABASE")
                            .allowMainThreadQueries()
                            .fallbackToDestructiveMigration()
                            .build()
                }
            }
            return INSTANCE!!
        }
    }
}
