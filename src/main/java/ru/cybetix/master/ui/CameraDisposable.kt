/*
 * Releases a camera scanning session when a Compose DisposableEffect leaves. It stops frame
 * analysis, turns the torch off, clears the shared camera and torch state, and unbinds the preview
 * and analysis from the camera provider once its future has finished. Then it closes the barcode
 * scanner and stops the executor.
 */
package ru.cybetix.master.ui

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.camera.core.Camera
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.BarcodeScanner
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

class CameraDisposable(
    private val disposed: AtomicBoolean,
    private val analysis: ImageAnalysis,
    private val future: ListenableFuture<*>,
    private val scope: DisposableEffectScope,
    private val scanner: BarcodeScanner,
    private val executor: ExecutorService,
    private val cameraState: MutableState<Camera?>,
    private val torchState: MutableState<Boolean>,
    private val preview: Preview,
) : DisposableEffectResult {
    override fun dispose() {
        // The flag is set first, before any resource below is released.
        disposed.set(true)
        analysis.clearAnalyzer()
        // The torch is switched off through the camera before the reference to it is dropped on
        // the next line.
        cameraState.value?.cameraControl?.enableTorch(false)
        cameraState.value = null
        torchState.value = false
        // get() is called only on a finished future, so dispose never blocks. runCatching swallows
        // a failed future or a failed unbind.
        if (future.isDone) {
            runCatching { (future.get() as ProcessCameraProvider).unbind(preview, analysis) }
        }
        scanner.close()
        executor.shutdown()
    }
}
