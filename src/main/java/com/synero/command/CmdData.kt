/*
 * One debug command: its label, the key that triggers it, the data it is triggered with, and the
 * group and order it is listed under.
 */
package com.synero.command

data class CmdData(
    val name: String,
    val key: String,
    val data: String,
    val group: String,
    val order: Int,
)
