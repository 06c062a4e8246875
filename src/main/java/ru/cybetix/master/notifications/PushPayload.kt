package ru.cybetix.master.notifications

object PushPayload {
    /**
     * The notification id of an assignment push, or null when the push is for another employee,
     * no employee is stored, or it carries no id.
     */
    fun notificationId(data: Map<String, String>, employeeId: String?): String? {
        if (employeeId == null || data["employeeId"] != employeeId) return null
        return data["notificationId"]?.takeIf { it.isNotBlank() }
    }
}
