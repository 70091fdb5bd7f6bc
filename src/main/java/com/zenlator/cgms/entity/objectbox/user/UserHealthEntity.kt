/*
 * A health profile that Gson reads from user/health and UserInfoManager stores as JSON; every
 * field may be null.
 */
package com.zenlator.cgms.entity.objectbox.user

class UserHealthEntity(
    val id: String?,
    val name: String?,
    val surname: String?,
    val middleName: String?,
    val givenName: String?,
    val glucoseUpper: Float?,
    val glucoseLower: Float?,
)
