/*
 * Sets up a SQLite database of login records in an "xa" folder on external storage, and offers
 * insert, delete, update and query calls on its login_info table. Construction starts an
 * asynchronous chain on the io scheduler. That chain makes the folder, copies a bundled raw
 * resource to xa.db when that file is absent, opens the file read-write and stores the handle in
 * db. Every data method goes through db, so each relies on that chain having finished. One
 * instance is shared through getInstance.
 */
package cn.xa.gnews.cache

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Environment
import cn.xa.gnews.R
import cn.xa.gnews.utils.loge
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import okio.BufferedSink
import okio.BufferedSource
import okio.Okio
import rx.Observable
import rx.functions.Action1
import rx.functions.Func1
import rx.schedulers.Schedulers

class OutDatabaseUtils private constructor(private val mContext: Context) {

    init {
        initDataBase()
    }

    companion object {

        private var instance: OutDatabaseUtils? = null

        private val TABLE_NAME = "login_info"

        private val ID = "id"

        val USERNAME = "user_name"
        val TOKEN = "token"
        val REFRESH_TOKEN = "refresh_token"
        val TOKEN_TYPE = "token_type"
        val LAST_TIME = "last_login"
        val EXPIRES = "expires"
        val APP_ID = "app_id"

        /**
         * Returns the stored instance when there is one; otherwise it builds one, which starts the
         * database setup, and stores it for later calls.
         */
        fun getInstance(context: Context): OutDatabaseUtils {
            return instance ?: OutDatabaseUtils(context).apply {
                instance = this
            }
        }

    }

    /**
     * Set only by the success callback in initDataBase, so it stays null until an open succeeds.
     */
    private var db: SQLiteDatabase? = null

    /**
     * Path of the database file most recently passed to the open step.
     */
    private var mDBPath: String? = null

    private var mSink: BufferedSink? = null
    private var mSource: BufferedSource? = null

    private fun initDataBase() {
        loge("start new out copy initDataBase")
        // The empty string only triggers the chain. Each map step hands its result to the next:
        // the folder path, then the file path, then the open database.
        Observable.just("").subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(object : Func1<String, String> {
                    override fun call(t: String): String {
                        // database directory on external storage
                        val medium = Environment.getExternalStorageDirectory().absolutePath
                        val dataBasePath = medium + File.separator + "xa"
                        val mediumFile = File(dataBasePath)
                        if (!mediumFile.exists()) {
                            mediumFile.mkdir()
                        }
                        return dataBasePath
                    }
                })
                .map(object : Func1<String, String> {
                    override fun call(t: String): String {
                        loge("into xa db")
                        val dbPath = t + File.separator + "xa.db"
                        val dbFile = File(dbPath)
                        // Copies only when the file is missing, so an existing xa.db keeps its
                        // rows across launches.
                        if (!dbFile.exists()) {
                            copyDBFile(dbFile)
                        }
                        return dbPath
                    }
                })
                .map(object : Func1<String, SQLiteDatabase> {
                    override fun call(t: String): SQLiteDatabase {
                        mDBPath = t
                        return SQLiteDatabase.openDatabase(t, null, SQLiteDatabase.OPEN_READWRITE)
                    }
                })
                .retry(2L)
                .subscribe(
                        object : Action1<SQLiteDatabase> {
                            override fun call(t: SQLiteDatabase) {
                                db = t
                            }
                        },
                        object : Action1<Throwable> {
                            override fun call(t: Throwable) {
                                // Only logs the error, so db keeps whatever value it had.
                                loge("init database has some error " + t.message)
                            }
                        }
                )
    }

    private fun copyDBFile(dbFile: File) {
        loge("start to copy db file")
        // Opened before the try so that the finally block can close it.
        mSource = Okio.buffer(Okio.source(mContext.resources.openRawResource(R.raw.xa)))
        try {
            mSink = Okio.buffer(Okio.sink(dbFile))
            // writeAll reads the raw resource until it is exhausted and writes every byte into the
            // target file.
            mSink!!.writeAll(mSource)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            loge("copy db file not found")
        } catch (e: IOException) {
            e.printStackTrace()
            loge("copy db file io error")
        } finally {
            try {
                mSource!!.close()
                // the sink is missing when opening the target file failed
                mSink?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * insert user's login info into database
     * @param contentValues the user's info
     * @return the id of the new row
     */
    fun create(contentValues: ContentValues): Long {
        // SQLiteDatabase.insert returns -1 instead of a row id when the insert fails.
        return db!!.insert(TABLE_NAME, null, contentValues)
    }

    /**
     * delete user's login info by the username
     * @param username the username
     * @return affected rows
     */
    fun deleteByUsername(username: String): Int {
        // The username is bound as an argument. Every row with that name is removed, and the count
        // of removed rows is returned.
        return db!!.delete(TABLE_NAME, USERNAME + " = ?", arrayOf(username))
    }

    /**
     * update the user's login info
     * @param username the username
     * @param contentValues the new user's info
     * @return affected rows
     */
    fun updateByUsername(username: String, contentValues: ContentValues): Int {
        return db!!.update(TABLE_NAME, contentValues, USERNAME + " =?", arrayOf(username))
    }

    /**
     * retrieve the user's login info
     * @param username the username
     * @return the cursor of the user's login info
     */
    fun retrieveByUsername(username: String): Cursor {
        // The caller owns the returned cursor and must close it.
        val sql = "select * from $TABLE_NAME where user_name=?"
        return db!!.rawQuery(sql, arrayOf(username))
    }

    /**
     * retrieve all users' login info
     * @return the cursor of all users' login info
     */
    fun retrieveAll(): Cursor {
        val sql = "select * from $TABLE_NAME"
        return db!!.rawQuery(sql, null)
    }

    /**
     * retrieve latest login user's info row one
     * @return cursor of the latest login user
     */
    fun getLatestUser(): Cursor {
        // Sorting by last_login in descending order and keeping one row gives the most recent
        // login. The cursor is empty when the table has no rows.
        val sql = "select * from $TABLE_NAME order by $LAST_TIME DESC LIMIT 1"
        return db!!.rawQuery(sql, null)
    }

    fun close() {
        // Does nothing while db is still null, as when no open has succeeded.
        db?.close()
    }

}
