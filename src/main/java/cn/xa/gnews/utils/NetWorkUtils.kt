/*
 * Shared helpers for network calls: a connectivity check before a request, extraction of a
 * readable message from a failed Retrofit response, and mapping of a thrown error to a toast. Both
 * methods that take an Activity post their toast with runOnUiThread, so they can be called from a
 * background thread.
 */
package cn.xa.gnews.utils

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.text.TextUtils
import android.widget.Toast
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Response
import java.io.IOException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException

object NetWorkUtils {

    /*
    * 检查网络连接
    * */
    fun isNetworkConn(mContext: Activity): Boolean {
        // Stays false when there is no active network, so "no network" and "network not available"
        // both return false and show the toast.
        var isNet = false
        val connectivityManager = mContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        if (connectivityManager.activeNetworkInfo != null) {
            isNet = connectivityManager.activeNetworkInfo!!.isAvailable
        }

        if (!isNet) {
            mContext.runOnUiThread {
                toast(mContext, "您的设备无法连接到互联网，请打开网络连接")
            }
        }

        return isNet
    }

    /*
    * 处理errorBody
    * */
    @Suppress("UNREACHABLE_CODE")
    fun handleErrorBody(response: Response<ResponseBody>): String {
        var errorStr : String = ""
        // A read failure becomes an empty string, which skips the JSON parsing below and makes the
        // method return empty.
        errorStr = try {
            response.errorBody()!!.string()
        } catch (e: IOException) {
            e.printStackTrace()
            ""
        }

        if (!TextUtils.isEmpty(errorStr)) {
            try {
                // Expects a body such as {"errors":{"email":["taken"]}}, which yields "taken".
                // Only the first key and the first message under it are used.
                val jsonObject: JSONObject = JSONObject(errorStr).getJSONObject("errors")

                val keys: Iterator<String> = jsonObject.keys()
                if (keys.hasNext()) {
                    val key = keys.next()
                    val messages: JSONArray = jsonObject.getJSONArray(key)
                    if (messages.length() > 0) {
                        errorStr = messages.getString(0)
                        return errorStr
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        // Reached with the raw body text when it is not JSON, has no errors object, has no keys,
        // or its first array is empty.
        return errorStr
    }

    /*
    * 处理netError
    * */
    fun netErrorHandle(throwable: Throwable, mContext: Activity) {
        var errorStr = ""
        // Timeouts and unknown hosts get fixed messages; any other throwable falls back to its own
        // message.
        errorStr = if (throwable is TimeoutException) {
            "连接超时,请检查网络连接"
        } else if (throwable is UnknownHostException) {
            "无法连接到服务器,请检查您的网络设置"
        } else {
            throwable.message!!
        }

        // The mapped text goes to the log and to the toast below.
        loge("netErrorHandle >>>" + errorStr)

        mContext.runOnUiThread{
            Toast.makeText(mContext, errorStr, Toast.LENGTH_SHORT).show()
        }
    }
}
