package cn.xa.gnews.entity

/**
 * Body of /api/user/bindcode for an email, beside BindTelephoneEntity for a phone.
 */
data class BindEmailEntity(var type: String, var email: String, var code: String)
