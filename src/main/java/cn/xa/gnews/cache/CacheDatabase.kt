/*
 * Creates and opens the SQLite file that backs CacheManager. The helper wraps an optional Kotlin
 * cursor-factory lambda in a SQLiteDatabase.CursorFactory, and on first creation it builds one
 * key/value table.
 */
package cn.xa.gnews.cache

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteCursorDriver
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteQuery

/**
 * A null factory stays null, so SQLite uses its default cursors.
 */
class CacheDatabase(
        context: Context?,
        name: String?,
        factory: ((db: SQLiteDatabase?, driver: SQLiteCursorDriver?, editTable: String?, query: SQLiteQuery?) -> Cursor?)?,
        version: Int
) : SQLiteOpenHelper(context, name, factory?.let { factory -> SQLiteDatabase.CursorFactory { db, driver, editTable, query -> factory(db, driver, editTable, query) } }, version) {

    override fun onCreate(db: SQLiteDatabase?) {
        // key has no unique constraint, so one row per key depends on CacheManager checking for an
        // existing row before it inserts.
        val sql = "CREATE TABLE cache (id INTEGER PRIMARY KEY AUTOINCREMENT, key VARCHAR, value VARCHAR)"
        db!!.execSQL(sql)
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

    }


}
