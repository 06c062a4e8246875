/*
 * Exception with a fixed message asking the user to log in again by PIN.
 */
package ru.cybetix.master.data

class SessionExpired : Exception("Сессия завершена. Войдите по PIN снова.")
