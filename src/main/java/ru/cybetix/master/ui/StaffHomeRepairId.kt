/*
 * Acts as the property reference Repair::id; get casts the receiver to Repair, so any other type
 * throws ClassCastException.
 */
package ru.cybetix.master.ui

import kotlin.jvm.internal.PropertyReference1Impl
import ru.cybetix.master.domain.Repair

private object StaffHomeRepairId : PropertyReference1Impl(
    Repair::class.java,
    "id",
    "getId()Ljava/lang/String;",
    0
) {
    override fun get(receiver: Any?): Any = (receiver as Repair).id
}
