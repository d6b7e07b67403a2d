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
import u782.u781_2
import u782.u782_2
import u782.u789
import u784.u780.u620_2
import u784.u780_2
import u784.u784.u58f_2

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

        fun getInstance(context: Context): OutDatabaseUtils {
            return instance ?: OutDatabaseUtils(context).apply {
                instance = this
            }
        }

    }

    private var db: SQLiteDatabase? = null

    private var mDBPath: String? = null

    private var mSink: u781_2? = null
    private var mSource: u782_2? = null

    private fun initDataBase() {
        loge("start new out copy initDataBase")
        u780_2.ؠ("").ؠ(u58f_2.ؠ())
                .`֏`(u58f_2.ؠ())
                .ؠ(object : u784.u780.u782_2<String, String> {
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
                .ؠ(object : u784.u780.u782_2<String, String> {
                    override fun call(t: String): String {
                        loge("into xa db")
                        val dbPath = t + File.separator + "xa.db"
                        val dbFile = File(dbPath)
                        if (!dbFile.exists()) {
                            copyDBFile(dbFile)
                        }
                        return dbPath
                    }
                })
                .ؠ(object : u784.u780.u782_2<String, SQLiteDatabase> {
                    override fun call(t: String): SQLiteDatabase {
                        mDBPath = t
                        return SQLiteDatabase.openDatabase(t, null, SQLiteDatabase.OPEN_READWRITE)
                    }
                })
                .`֏`(2L)
                .`֏`(
                        object : u620_2<SQLiteDatabase> {
                            override fun call(t: SQLiteDatabase) {
                                db = t
                            }
                        },
                        object : u620_2<Throwable> {
                            override fun call(t: Throwable) {
                                loge("init database has some error " + t.message)
                            }
                        }
                )
    }

    private fun copyDBFile(dbFile: File) {
        loge("start to copy db file")
        mSource = u789.`֏`(u789.`֏`(mContext.resources.openRawResource(R.raw.xa)))
        try {
            mSink = u789.`֏`(u789.ؠ(dbFile))
            mSink!!.`֏`(mSource)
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
        return db!!.insert(TABLE_NAME, null, contentValues)
    }

    /**
     * delete user's login info by the username
     * @param username the username
     * @return affected rows
     */
    fun deleteByUsername(username: String): Int {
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
    fun getLastestUser(): Cursor {
        val sql = "select * from $TABLE_NAME order by $LAST_TIME DESC LIMIT 1"
        return db!!.rawQuery(sql, null)
    }

    fun close() {
        db?.close()
    }

}
