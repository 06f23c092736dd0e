package com.dorlario.app

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.media.Image
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScanTest {

    /** A camera frame whose luminance plane shows this text as a QR code. */
    private fun frame(text: String): Image {
        val size = 400
        val bits = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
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
        val scan = Robolectric.buildActivity(ScanActivity::class.java).setup().get()
        assertEquals(Manifest.permission.CAMERA, shadowOf(scan).lastRequestedPermission.requestedPermissions.single())
        scan.onRequestPermissionsResult(7, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(TestCore.texts(scan).contains("DORLARIO needs the camera to read the code. You can type the address and code instead."))
    }

    /** Robolectric's camera hands ScanActivity no frames, so its decoding is shown on one made here. */
    @Test
    fun aFrameWithAPairingCodeFillsTheForm() {
        val scan = Robolectric.buildActivity(ScanActivity::class.java).setup().get()
        val decode = ScanActivity::class.java.getDeclaredMethod("decode", Image::class.java).apply { isAccessible = true }
        decode.invoke(scan, frame("https://example.com/"))
        assertTrue("That isn't a DORLARIO pairing code." in TestCore.texts(scan))
        decode.invoke(scan, frame("dorlario://pair?server=http://127.0.0.1:5150&code=ABCD-EFGH"))
        assertTrue(scan.isFinishing)
        val result = shadowOf(scan).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(scan).resultCode)
        assertEquals("http://127.0.0.1:5150" to "ABCD-EFGH", result.getStringExtra("server") to result.getStringExtra("code"))

        Prefs(RuntimeEnvironment.getApplication()).paired = false
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main).receiveResult(shadowOf(main).apply { TestCore.find(main, TextView::class.java, "Scan the code").performClick() }.nextStartedActivityForResult.intent,
            Activity.RESULT_OK, result)
        assertTrue("Code, like K7PQ-4XY9=ABCD-EFGH" in TestCore.texts(main))
    }
}
