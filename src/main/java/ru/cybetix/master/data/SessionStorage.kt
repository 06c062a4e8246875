/*
 * Contract to read, save and clear a stored Session; read may return null.
 */
package ru.cybetix.master.data

import ru.cybetix.master.domain.Session

interface SessionStorage {
    fun read(): Session?
    fun save(session: Session)
    fun clear()
}
