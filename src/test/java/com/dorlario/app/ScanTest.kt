/*
 * Tests ScanActivity's handling of a refused camera, of a camera that opens late, and of decoding
 * QR codes. Robolectric's camera gives no frames, so frame() builds a fake YUV image whose
 * luminance plane holds a QR code drawn by zxing, and the private decode method is called on it by
 * reflection. The last test hands the scan's result back to MainActivity and checks that the
 * pairing form is filled in.
 */
package com.dorlario.app

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.Image
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.TextureView
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ScanTest {

    /** A camera frame whose luminance plane shows this text as a QR code. */
    private fun frame(text: String): Image {
        // The frame is 400 by 400. A row stride equal to the width and a pixel stride of 1 make
        // the plane a packed grid of luminance bytes.
        val size = 400
        val bits = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        // Index i maps to column i % size and row i / size. A set module becomes 0 (black) and an
        // unset one becomes -1, which is 255 (white) as an unsigned byte.
        val y = ByteBuffer.wrap(ByteArray(size * size) { i -> if (bits[i % size, i / size]) 0 else -1 })
        val plane = object : Image.Plane() {
            override fun getRowStride() = size
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = y
        }
        return object : Image() {
            override fun getFormat() = ImageFormat.YUV_420_888
            override fun getWidth() = size
            override fun getHeight() = size
            override fun getTimestamp() = 0L
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun getPlanes() = arrayOf(plane)
            override fun close() {}
        }
    }

    @Test
    fun aRefusedCameraSaysToTypeTheCode() {
        val controller = Robolectric.buildActivity(ScanActivity::class.java).setup()
        val scan = controller.get()
        val ask = shadowOf(scan).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, ask.requestedPermissions.single())
        // The denial is delivered directly with request code 7, without going through a permission
        // dialog.
        scan.onRequestPermissionsResult(7, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(TestCore.texts(scan).contains("DORLARIO needs the camera to read the code. You can type the address and code instead."))
        // Back from the dialog, it does not ask again.
        controller.pause().resume()
        // assertSame proves that pause and resume issued no new permission request, because the
        // last recorded request is still the same object.
        assertSame(ask, shadowOf(scan).lastRequestedPermission)
    }

    /** A camera that opens only after the screen has paused is closed, not kept. */
    @Test
    fun aCameraThatOpensAfterThePauseIsClosed() {
        val app = RuntimeEnvironment.getApplication()
        // With the permission granted and camera "0" offering 640x480 output, the activity can get
        // as far as opening the camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val sizes = StreamConfigurationMapBuilder.newBuilder().addOutputSize(ImageFormat.YUV_420_888, Size(640, 480))
            .addOutputSize(Size(640, 480)).build()
        val cameras = app.getSystemService(CameraManager::class.java)
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics()
            .also { shadowOf(it).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes) })
        val controller = Robolectric.buildActivity(ScanActivity::class.java).create()
        // The preview gets a SurfaceTexture before start, so the activity has a surface to open
        // the camera for.
        ReflectionHelpers.getField<TextureView>(controller.get(), "preview").setSurfaceTexture(SurfaceTexture(0))
        controller.start().resume()
        // ShadowCameraManager keeps the callback of the most recent openCamera call. Taken here,
        // before the pause, it is the activity's own callback.
        val opening = ReflectionHelpers.getStaticField<CameraDevice.StateCallback>(ShadowCameraManager::class.java, "lastCallback")
        controller.pause()
        // The system answers the open only now, after the pause, with a camera of its own.
        cameras.openCamera("0", object : CameraDevice.StateCallback() {
            override fun onOpened(d: CameraDevice) {}
            override fun onDisconnected(d: CameraDevice) {}
            override fun onError(d: CameraDevice, e: Int) {}
        }, Handler(Looper.getMainLooper()))
        val late = ReflectionHelpers.getStaticField<CameraDevice>(ShadowCameraManager::class.java, "lastDevice")
        // Handing that device to the activity's earlier callback simulates the system answering
        // late.
        opening.onOpened(late)
        // Runs whatever the callback posted to the main looper before the device is checked.
        shadowOf(Looper.getMainLooper()).idle()
        // The shadow's private "closed" flag shows that the activity closed the late camera
        // instead of keeping it.
        assertTrue(ReflectionHelpers.getField<Boolean>(Shadow.extract(late), "closed"))
    }

    /** Robolectric's camera hands ScanActivity no frames, so its decoding is shown on one made here. */
    @Test
    fun aFrameWithAPairingCodeFillsTheForm() {
        val scan = Robolectric.buildActivity(ScanActivity::class.java).setup().get()
        val decode = ScanActivity::class.java.getDeclaredMethod("decode", Image::class.java).apply { isAccessible = true }
        // A QR code that holds something other than a pairing link gives the refusal text and does
        // not finish the activity.
        decode.invoke(scan, frame("https://example.com/"))
        assertTrue("That isn't a DORLARIO pairing code." in TestCore.texts(scan))
        decode.invoke(scan, frame("dorlario://pair?server=http://127.0.0.1:5150&code=ABCD-EFGH"))
        assertTrue(scan.isFinishing)
        val result = shadowOf(scan).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(scan).resultCode)
        // The server and the code come back as two separate string extras.
        assertEquals("http://127.0.0.1:5150" to "ABCD-EFGH", result.getStringExtra("server") to result.getStringExtra("code"))

        // Unpairing makes MainActivity show the form, along with its "Scan the code" entry.
        Prefs(RuntimeEnvironment.getApplication()).paired = false
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The click starts ScanActivity for a result. That intent is read back and answered with
        // the scan's result, as the system would do it.
        shadowOf(main).receiveResult(shadowOf(main).apply { TestCore.find(main, TextView::class.java, "Scan the code").performClick() }.nextStartedActivityForResult.intent,
            Activity.RESULT_OK, result)
        assertTrue("Code, like K7PQ-4XY9=ABCD-EFGH" in TestCore.texts(main))
    }
}
