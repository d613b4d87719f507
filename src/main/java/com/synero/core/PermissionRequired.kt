/*
 * A runtime permission, the text that explains it, and the API level from which it applies.
 */
package com.synero.core

data class PermissionRequired(
    val permission: String,
    val desc: String,
    val minApi: Int,
)
