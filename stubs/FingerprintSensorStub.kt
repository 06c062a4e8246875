// Stand-in for the device's fingerprint sensor and its system prompt (the framework BiometricPrompt that
// androidx.biometric opens), which Robolectric does not have. The prompt stays open until a test acts as
// the user: touch() answers with the CryptoObject the app armed, error() and mismatch() as the system
// does. Installed for every test by src/test/resources/robolectric.properties.
package ru.cybetix.master.stubs

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(BiometricPrompt::class, minSdk = 28)
class FingerprintSensorStub {
    private class Open(val crypto: BiometricPrompt.CryptoObject, val executor: Executor, val callback: BiometricPrompt.AuthenticationCallback)

    @Implementation
    protected fun authenticate(crypto: BiometricPrompt.CryptoObject, cancel: CancellationSignal, executor: Executor, callback: BiometricPrompt.AuthenticationCallback) {
        val prompt = Open(crypto, executor, callback)
        open = prompt
        /**
         * Cancelling only forgets this prompt and calls no callback; a newer prompt that replaced
         * it stays open.
         */
        cancel.setOnCancelListener { if (open === prompt) open = null }
    }

    companion object {
        @Volatile private var open: Open? = null

        /** Whether the system prompt is on screen. */
        val showing get() = open != null

        /** A known finger on the sensor: the prompt closes and hands back the armed CryptoObject. */
        fun touch() = close { callback.onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)) }

        /** The prompt closes with an error, e.g. its negative button or a lockout. */
        fun error(code: Int, message: String) = close { callback.onAuthenticationError(code, message) }

        /** An unknown finger: the prompt stays open. */
        fun mismatch() = checkNotNull(open) { "no prompt is showing" }.run { executor.execute { callback.onAuthenticationFailed() } }

        private fun close(answer: Open.() -> Unit) {
            val prompt = checkNotNull(open) { "no prompt is showing" }
            open = null
            prompt.executor.execute { prompt.answer() }
        }
    }
}
