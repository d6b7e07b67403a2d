/*
 * Two-level string cache: put stores a pair in an in-memory LruCache and queues a write of the
 * same pair to the SQLite table, while get checks memory first and then queries the database on
 * the caller's thread. init must run before any other call, because the LruCache and the database
 * helper are both lateinit.
 */
package cn.xa.gnews.cache

import android.content.ContentValues
import android.content.Context
import android.text.TextUtils
import android.util.LruCache
import java.util.concurrent.Executors

class CacheManager private constructor(){
    /**
     * Number of entries kept in memory when init is called without a size.
     */
    val defaultSize  = 20

    companion object {
        @JvmField
        var instance = CacheManager()

        fun getInstance() = instance
    }

    private lateinit var lruCacheMap: LruCache<String, String>
    private lateinit var cacheDB: CacheDatabase
    // One writer thread: writes run one at a time, in the order they were asked for.
    private val writer = Executors.newSingleThreadExecutor()

    /**
     * 初始化，需要指定内存缓存的最大条目数
     * @param context 应用上下文
     * @param mSize 内存缓存最大条目数
     */
    fun init(context: Context, mSize: Int) {

        // Calling init again replaces both the memory cache and the helper, and drops the entries
        // held in memory.
        lruCacheMap = LruCache(mSize)
        cacheDB = CacheDatabase(context, "cache.db", null, 1)
    }

    fun init(context:Context){
        this.init(context, defaultSize)
    }

    /**
     *
     * 写入
     */
    fun put(key: String, value: String) {
        /*检验数据合法性*/
        if (TextUtils.isEmpty(key)) {
            throw IllegalArgumentException("key can not be null")
        }
        // TextUtils.isEmpty rejects both null and empty strings. Refusing empty values keeps out
        // entries that get would treat as a miss anyway.
        if (TextUtils.isEmpty(value)) {
            throw IllegalArgumentException("value can not be null")
        }
        /*添加到内存*/
        lruCacheMap.put(key, value)
        /*添加到数据库*/
        saveOrUpdate(key, value)
    }

    /*不存在时插入，存在是更新*/
    private fun saveOrUpdate(key: String, value: String) {
        // Runs on the writer thread, so put and putToDatabase return before the row is written.
        writer.execute {
            // This query only decides between update and insert; the rows in the cursor are never
            // read.
            val cursor = cacheDB.readableDatabase.rawQuery("SELECT * FROM cache WHERE key=?", arrayOf(key))
            // Matching rows are updated. Only a key with no row inserts a new one.
            if (cursor.count > 0) {
                /*更新*/
                val db = cacheDB.writableDatabase
                db.update("cache", ContentValues().apply {
                    put("key", key)
                    put("value", value)
                }, "key=?", arrayOf(key))
            } else {
                /*插入*/
                val db = cacheDB.writableDatabase
                db.insert("cache", "key", ContentValues().apply {
                    put("key", key)
                    put("value", value)
                })
            }
            cursor.close()
        }
    }

    /**
     * 从缓存和数据库中读取数据，优先从内存中获取
     */
    fun get(key: String): String? {
        if (TextUtils.isEmpty(key)) {
            throw IllegalArgumentException("key can not be null")
        }
        val value = lruCacheMap.get(key)
        // A null or empty memory value counts as a miss. The database result is returned as it is
        // and is not put back into the LruCache.
        if (TextUtils.isEmpty(value)) {
            return dataBaseQuery(key)
        }
        return value
    }

    /**
     * 只写入到数据库中
     */
    fun putToDatabase(key: String, value: String) {
        if (TextUtils.isEmpty(key)) {
            throw IllegalArgumentException("key can not be null")
        }
        if (TextUtils.isEmpty(value)) {
            throw IllegalArgumentException("value can not be null")
        }
        saveOrUpdate(key, value)
    }

    /**
     * 从数据库中读取数据
     */
    fun getFromDatabase(key: String): String? {
        if (TextUtils.isEmpty(key)) {
            throw IllegalArgumentException("key can not be null")
        }
        return dataBaseQuery(key)
    }

    private fun dataBaseQuery(key: String): String? {
        val cursor = cacheDB.readableDatabase.rawQuery("SELECT value From cache Where key=?", arrayOf(key))
        var response: String? = null
        // No matching row gives null. If several rows share the key, moveToFirst takes the first
        // one the query returns.
        if (cursor.count == 0) {
            cursor.close()
            return null
        } else {
            cursor.moveToFirst()
            response = cursor.getString(cursor.getColumnIndex("value"))
            cursor.close()
        }
        return response
    }

    /**
     * 根据key清除数据
     * @param key This value must never be null.
     */
    fun remove(key: String) {
        if (TextUtils.isEmpty(key)) {
            throw IllegalArgumentException("key can not be null")
        }
        lruCacheMap.remove(key)
        // The delete runs at once on the caller's thread, while inserts and updates go through the
        // writer thread.
        cacheDB.writableDatabase.delete("cache", "key=?", arrayOf(key))
    }

}
