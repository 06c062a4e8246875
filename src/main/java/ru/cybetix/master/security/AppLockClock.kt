package ru.cybetix.master.security

// Приложение блокируется, если оно пробыло в фоне не меньше пяти минут.
class AppLockClock(private val now: () -> Long) {
  private var backgroundAt: Long? = null

  fun background() {
    backgroundAt = now()
  }

  fun resume(): Boolean {
    val idle = backgroundAt?.let { now() - it }
    backgroundAt = null
    // Resuming without a prior background() returns false; the stamp is cleared so a second resume
    // never locks.
    return idle != null && idle >= 300_000L
  }
}
