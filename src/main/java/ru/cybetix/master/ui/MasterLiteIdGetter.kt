/*
 * Function object that maps a MasterLite to its id string.
 */
package ru.cybetix.master.ui

import ru.cybetix.master.domain.MasterLite

private object MasterLiteIdGetter : (MasterLite) -> String {
    override fun invoke(lite: MasterLite): String = lite.id
}
