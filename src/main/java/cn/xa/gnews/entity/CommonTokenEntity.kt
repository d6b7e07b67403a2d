/*
 * Bundles grant type, username, password, key and code into one mutable data value; client_id and
 * client_secret default to Constants.appID and Constants.appSecret unless given.
 */
package cn.xa.gnews.entity

import cn.xa.gnews.app.Constants

data class CommonTokenEntity(var grant_type: String,
                             var client_id: String = Constants.appID,
                             var client_secret: String = Constants.appSecret,
                             var username: String,
                             var password: String,
                             var key : String,
                             var code : String)
