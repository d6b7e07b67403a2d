/*
 * Holds a mutable type, mobile number and code as one data value.
 */
package cn.xa.gnews.entity

data class BindTelephoneEntity(var type: String, var mobile: String, var code: String)
