/*
 * An update push applies only when its numeric versionCode exceeds installed and it names the
 * current non-null employee.
 */
package ru.cybetix.master.notifications

object UpdatePush {
    fun relevant(data: Map<String, String>, employeeId: String?, installed: Int): Boolean {
        val version = data["versionCode"]?.toIntOrNull() ?: return false
        return employeeId != null && data["employeeId"] == employeeId && version > installed
    }
}
