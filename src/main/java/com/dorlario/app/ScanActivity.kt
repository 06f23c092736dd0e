/*
 * Shows a live camera preview and reads a pairing QR code from the same camera stream, returning
 * the server and code to the caller as the activity result. onResume checks the camera permission
 * and calls start, which creates a background HandlerThread and opens the camera once the
 * TextureView's surface exists. The camera feeds both the preview and an ImageReader, and each
 * frame's luminance plane is decoded with ZXing on that thread. The first frame that
 * PairLink.parse accepts sets done, posts the result and finishes. onPause calls stop, which
 * closes the session, camera and reader and ends the thread.
 */
package com.dorlario.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.media.ImageReader
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.Surface
import android.view.TextureView
import android.widget.LinearLayout
import android.widget.TextView

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

import java.nio.Buffer
import kotlin.math.abs

/**
 * Scans a pairing QR with the phone's camera (Camera2) and returns the server
 * and code through the activity result.
 */
class ScanActivity : Activity() {

    /**
     * ASK_CAMERA is matched in onRequestPermissionsResult; the two EXTRA keys name the result
     * extras the caller reads back.
     */
    companion object {
        private const val ASK_CAMERA = 7
        const val EXTRA_SERVER = "server"
        const val EXTRA_CODE = "code"
    }

    private lateinit var preview: TextureView
    private lateinit var hint: TextView

    /**
     * Created in start and cleared in stop; a non-null thread means scanning is already running.
     * Reader and session callbacks are posted to this handler; the camera's own callbacks come on
     * the main thread, which outlives stop.
     */
    private var thread: HandlerThread? = null
    private var handler: Handler? = null
    private var camera: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var reader: ImageReader? = null

    // Decoding runs on every frame, so none of it touches the UI thread and only
    // one frame is ever decoded at a time.
    @Volatile private var done = false
    /** Set when the camera is refused, so that resuming after the dialog does not ask again. */
    private var denied = false
    /**
     * One reader serves every frame and is reset after each attempt; the hints limit it to QR
     * codes and ask for the slower, more thorough search.
     */
    private val qr = QRCodeReader()
    private val hints = mapOf<DecodeHintType, Any>(
        DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
        DecodeHintType.TRY_HARDER to true,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val col = Ui.column(this)
        col.addView(Ui.title(this, "Scan the pairing code"))
        hint = Ui.label(this, "On your PC, open Settings, Devices, press Make a pairing code, and point the camera at the code.", true)
        col.addView(hint)
        preview = TextureView(this)
        // Height 0 with weight 1 makes the preview take all the space left between the hint and
        // the Cancel button.
        col.addView(preview, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f).apply { topMargin = Ui.dp(this@ScanActivity, 12) })
        col.addView(Ui.button(this, "Cancel", false) { finish() }, Ui.spaced(this, 12))
        setContentView(col)
        Ui.fitSystemBars(this)
    }

    override fun onResume() {
        super.onResume()
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (!denied) requestPermissions(arrayOf(Manifest.permission.CAMERA), ASK_CAMERA)
        } else start()
    }

    override fun onPause() {
        stop()
        super.onPause()
    }

    /**
     * Only a denial is handled here: it is kept, and the hint swaps for a typed-entry suggestion.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode != ASK_CAMERA) return
        if (grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) {
            denied = true
            hint.text = "DORLARIO needs the camera to read the code. You can type the address and code instead."
        }
    }

    private fun start() {
        // Stops a second start from creating another thread and opening the camera twice.
        if (thread != null) return
        val t = HandlerThread("scan").also { it.start() }
        thread = t
        handler = Handler(t.looper)
        // If the texture is not ready yet, opening waits for the listener's available callback.
        // Returning true from destroyed lets the TextureView release the SurfaceTexture itself.
        if (preview.isAvailable) open() else preview.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(s: SurfaceTexture, w: Int, h: Int) = open()
            override fun onSurfaceTextureSizeChanged(s: SurfaceTexture, w: Int, h: Int) {}
            override fun onSurfaceTextureDestroyed(s: SurfaceTexture) = true
            override fun onSurfaceTextureUpdated(s: SurfaceTexture) {}
        }
    }

    /**
     * Each close is wrapped separately so a failure in one still lets the others run. quitSafely
     * lets messages that are already due finish before the thread stops.
     */
    private fun stop() {
        runCatching { session?.close() }; session = null
        runCatching { camera?.close() }; camera = null
        runCatching { reader?.close() }; reader = null
        thread?.quitSafely(); thread = null; handler = null
    }

    @SuppressLint("MissingPermission")   // CAMERA is requested and granted before open() runs
    private fun open() {
        val cm = getSystemService(CameraManager::class.java)!!
        // Prefers a back-facing lens, then any camera; with none, the hint changes and nothing
        // opens.
        val id = cm.cameraIdList.firstOrNull {
            cm.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) ==
                CameraCharacteristics.LENS_FACING_BACK
        } ?: cm.cameraIdList.firstOrNull() ?: run {
            hint.text = "This phone has no camera DORLARIO can use. Type the address and code instead."
            return
        }

        val map = cm.getCameraCharacteristics(id)
            .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return
        // For example, with 1440×1080 (1,555,200 px) and 640×480 (307,200 px) against 921,600, the
        // differences are 633,600 and 614,400, so 640×480 is chosen.
        val analysisSize = closest(map.getOutputSizes(ImageFormat.YUV_420_888), 1280, 720)
        val previewSize = closest(map.getOutputSizes(SurfaceTexture::class.java), 1280, 720)

        val texture = preview.surfaceTexture ?: return
        texture.setDefaultBufferSize(previewSize.width, previewSize.height)
        val viewSurface = Surface(texture)

        // Holds at most two images; acquireLatestImage skips stale frames, and image.use closes
        // each one so the reader never runs out of buffers.
        val rdr = ImageReader.newInstance(analysisSize.width, analysisSize.height, ImageFormat.YUV_420_888, 2)
        reader = rdr
        rdr.setOnImageAvailableListener({ r ->
            val image = r.acquireLatestImage() ?: return@setOnImageAvailableListener
            image.use { if (!done) decode(it) }
        }, handler)

        cm.openCamera(id, object : CameraDevice.StateCallback() {
            override fun onOpened(device: CameraDevice) {
                // A camera that opens after stop is closed at once.
                if (reader !== rdr) { device.close(); return }
                camera = device
                device.createCaptureSession(
                    listOf(viewSurface, rdr.surface),
                    object : CameraCaptureSession.StateCallback() {
                        override fun onConfigured(s: CameraCaptureSession) {
                            session = s
                            val req = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                                addTarget(viewSurface)
                                addTarget(rdr.surface)
                                set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                            }.build()
                            // Guards against the session having been closed by stop before the
                            // request is set.
                            runCatching { s.setRepeatingRequest(req, null, handler) }
                        }
                        // Session callbacks run on the handler thread, so hint changes are posted
                        // to the UI thread.
                        override fun onConfigureFailed(s: CameraCaptureSession) {
                            runOnUiThread { hint.text = "The camera didn't start. Type the address and code instead." }
                        }
                    }, handler)
            }
            override fun onDisconnected(device: CameraDevice) { device.close() }
            override fun onError(device: CameraDevice, error: Int) {
                device.close()
                runOnUiThread { hint.text = "The camera didn't start. Type the address and code instead." }
            }
        }, Handler(mainLooper))
    }

    /**
     * Copies only the Y plane row by row because rowStride can exceed width. With width 1280 and
     * rowStride 1344, row 1 is read from buffer offset 1344 and written at 1280. minOf keeps the
     * last row from reading past the buffer's end.
     */
    private fun decode(image: Image) {
        val plane = image.planes[0]
        val data = ByteArray(image.width * image.height)
        val buf = plane.buffer
        for (row in 0 until image.height) {
            (buf as Buffer).position(row * plane.rowStride)
            val n = minOf(image.width, buf.remaining())
            buf.get(data, row * image.width, n)
        }
        // ZXing throws when no code is found, so a miss becomes null and the frame is dropped.
        val text = runCatching {
            qr.decode(BinaryBitmap(HybridBinarizer(
                PlanarYUVLuminanceSource(data, image.width, image.height, 0, 0, image.width, image.height, false))), hints).text
        }.getOrNull()
        qr.reset()
        if (text == null) return

        // A QR code that PairLink rejects only updates the hint; scanning goes on with later
        // frames.
        val link = PairLink.parse(text)
        if (link == null) {
            runOnUiThread { hint.text = "That isn't a DORLARIO pairing code." }
            return
        }
        // Set before the result is posted, so frames already queued on the handler thread skip
        // decoding.
        done = true            // freeze the first good read
        runOnUiThread {
            setResult(RESULT_OK, Intent().putExtra(EXTRA_SERVER, link.server).putExtra(EXTRA_CODE, link.code))
            finish()
        }
    }

    /** The available size whose pixel count is closest to w×h; the first one wins a tie. */
    private fun closest(sizes: Array<Size>?, w: Int, h: Int): Size {
        // Null or empty sizes fall back to the requested w×h.
        return sizes?.minByOrNull {
            abs(it.width * it.height - w * h)
        } ?: Size(w, h)
    }
}
