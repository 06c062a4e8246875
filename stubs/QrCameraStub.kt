// Stand-in for the phone's camera and ML Kit's QR decoder, which Robolectric does not have. These shadows keep
// the analyzer QrScanner gives CameraX and answer ML Kit with the value a test shows, so the scanner's own
// analyzer and listeners run from there: QrCameraStub.show(raw) is a QR code in front of the camera.
// Installed for every test by src/test/resources/robolectric.properties.
package ru.cybetix.master.stubs

import android.graphics.ImageFormat
import android.media.Image
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.common.InputImage
import java.lang.reflect.Proxy
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** CameraX's analysis use case: keeps the analyzer instead of waiting for camera frames. */
@Implements(ImageAnalysis::class)
class QrCameraStub {
    @Implementation
    protected fun setAnalyzer(executor: Executor, target: ImageAnalysis.Analyzer) { analyzer = executor to target }

    @Implementation
    protected fun clearAnalyzer() { analyzer = null }

    companion object {
        @Volatile private var analyzer: Pair<Executor, ImageAnalysis.Analyzer>? = null
        @Volatile internal var decoded: String? = null

        /** A QR code that decodes to [raw] is in front of the camera: one frame goes to the open scanner's analyzer. */
        fun show(raw: String) {
            val (executor, target) = analyzer ?: error("the scanner is not open")
            decoded = raw
            executor.execute { target.analyze(fake<ImageProxy> { if (it == "getImage") frame else if (it == "getImageInfo") info else null }) }
        }

        private val info = fake<ImageInfo> { if (it == "getRotationDegrees") 0 else null }
        private val frame = object : Image() {
            override fun getFormat() = ImageFormat.YUV_420_888
            override fun getWidth() = 640
            override fun getHeight() = 480
            override fun getTimestamp() = 0L
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun getPlanes() = emptyArray<Image.Plane>()
            override fun close() = Unit
        }

        internal inline fun <reified T> fake(crossinline answer: (String) -> Any?): T =
            Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ -> answer(method.name) } as T
    }
}

/** ML Kit's barcode client: every frame holds one QR code with the value last shown. */
@Implements(BarcodeScanning::class)
class QrDecoderStub {
    companion object {
        @JvmStatic
        @Implementation
        fun getClient(options: BarcodeScannerOptions): BarcodeScanner = QrCameraStub.fake {
            // Every process() call yields one QR code holding the last shown value, whatever the
            // image, unlike ML Kit, which decodes the frame.
            if (it == "process") Tasks.forResult(listOf(Barcode(QrCameraStub.fake<BarcodeSource> { name -> if (name == "getRawValue") QrCameraStub.decoded else null }))) else null
        }
    }
}

/** ML Kit's image wrapper: the stand-in decoder needs no pixels. */
@Implements(InputImage::class)
class QrImageStub {
    companion object {
        @JvmStatic
        @Implementation
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage? = null
    }
}
