/*
 * Reads the id of a Branch through a reusable property-reference object; a null or non-Branch
 * receiver throws ClassCastException at the cast in get.
 */
package ru.cybetix.master.ui

import kotlin.jvm.internal.PropertyReference1Impl
import ru.cybetix.master.domain.Branch

internal object BranchIdReference : PropertyReference1Impl(
    Branch::class.java,
    "id",
    "getId()Ljava/lang/String;",
    0,
) {
    override fun get(receiver: Any?): Any? = (receiver as Branch).id
}
