/*
 * Checks MainActivity's push and toast channels by acting as Dart. Each test starts from an
 * activity launched with a padded payload and uses Start's call helper, whose reply is ready on
 * return because the channel stubs run handlers at once.
 */
package com.ralnetec.pgpA

import android.content.Intent
import com.ralnetec.pgpA.Start.Companion.call
import com.ralnetec.pgpA.Start.Companion.launchers
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val controller = buildActivity(MainActivity::class.java, Intent().putExtra("payload", " abc ")).setup()
    /**
     * A getter, so after recreate() it reaches the new activity's engine.
     */
    private val dart get() = controller.get().flutterEngine.dartMessenger

    private fun pull() = call(dart, MainActivity.PUSH_INTENT_CHANNEL, "getPendingPushPayload")

    private fun show(message: String) = call(dart, MainActivity.NATIVE_TOAST_CHANNEL, "show", mapOf("message" to message))

    @Test
    fun launchersStart() {
        assertEquals(listOf("com.ralnetec.pgp.MainActivity", MainActivity::class.java.name), launchers())
        buildActivity(com.ralnetec.pgp.MainActivity::class.java).setup().get().flutterEngine
    }

    @Test
    fun launchPayloadWaitsForPull() {
        // The trimmed launch payload is handed out once, and not again after recreation.
        assertEquals("abc", pull())
        assertEquals(null, pull())
        controller.recreate()
        assertEquals(null, pull())
        assertEquals("notImplemented", call(dart, MainActivity.PUSH_INTENT_CHANNEL, "other"))
    }

    @Test
    fun newIntentPushesToDart() {
        // Clears the launch payload first.
        pull()
        var received: Any? = null
        val channel = MethodChannel(dart, MainActivity.PUSH_INTENT_CHANNEL)
        channel.setMethodCallHandler { call, result -> received = call.arguments; result.success(null) }
        controller.newIntent(Intent().putExtra("payload", " new "))
        controller.newIntent(Intent().putExtra("payload", " "))
        // The blank payload was not pushed, and the delivered one is no longer pending.
        assertEquals("new", received)
        assertEquals(null, pull())
        // If Dart answers with an error, the payload stays for a pull.
        channel.setMethodCallHandler { _, result -> result.error("busy", null, null) }
        controller.newIntent(Intent().putExtra("payload", "later"))
        assertEquals("later", pull())
    }

    @Test
    fun showToastsTrimmedMessage() {
        // call turns an error into "code: message".
        assertEquals("invalid_args: message required", show(" "))
        assertEquals("notImplemented", call(dart, MainActivity.NATIVE_TOAST_CHANNEL, "hide"))
        // Toasts are posted to the main looper, so it runs before the check.
        idleMainLooper()
        assertEquals(null, getTextOfLatestToast())
        assertEquals(null, show(" hi "))
        idleMainLooper()
        assertEquals("hi", getTextOfLatestToast())
    }
}
