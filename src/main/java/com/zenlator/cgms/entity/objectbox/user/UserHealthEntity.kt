package com.zenlator.cgms.entity.objectbox.user

/** The account's health record: names and glucose alert bounds (mmol/L). */
class UserHealthEntity(
    val id: String?,
    val name: String?,
    val surname: String?,
    val middleName: String?,
    val givenName: String?,
    val glucoseUpper: Float?,
    val glucoseLower: Float?,
)
