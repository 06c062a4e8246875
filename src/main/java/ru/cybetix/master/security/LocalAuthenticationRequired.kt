package ru.cybetix.master.security

/**
 * Thrown instead of calling the server while the app is locked; the lock screen must be passed
 * first.
 */
class LocalAuthenticationRequired : Exception("Приложение заблокировано. Подтвердите вход.")
