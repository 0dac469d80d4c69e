// Starts each launcher activity under Robolectric and plays Dart's part.
package com.ralnetec.pgpA

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast

/**
 * Run by hand, this starts every launcher activity and prints what each MainActivity does, taking
 * the launch payload and toast message from the payload and message system properties.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        for (name in launchers()) {
            val intent = Intent(LAUNCHER).setClassName(getApplication(), name).putExtra("payload", System.getProperty("payload"))
            val controller = buildActivity(Class.forName(name).asSubclass(Activity::class.java), intent).setup()
            println("started $name")
            // Other launchers are only started, since the channel steps need a MainActivity's
            // engine.
            val dart = (controller.get() as? MainActivity ?: continue).flutterEngine.dartMessenger
            // Two pulls show the launch payload and then whether it was cleared.
            repeat(2) { println("pulled: " + call(dart, MainActivity.PUSH_INTENT_CHANNEL, "getPendingPushPayload")) }
            // Registered on the Dart messenger so the next intent's push is printed.
            MethodChannel(dart, MainActivity.PUSH_INTENT_CHANNEL).setMethodCallHandler { call, result ->
                println("onPushIntent: ${call.arguments}")
                result.success(null)
            }
            controller.newIntent(Intent().putExtra("payload", " next "))
            println("show: " + call(dart, MainActivity.NATIVE_TOAST_CHANNEL, "show", mapOf("message" to System.getProperty("message"))))
            idleMainLooper()
            println("toast: " + getTextOfLatestToast())
        }
    }

    companion object {
        val LAUNCHER: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

        /**
         * Names of manifest activities matching LAUNCHER, in the order the package manager gives
         * them.
         */
        fun launchers() = getApplication().packageManager.queryIntentActivities(LAUNCHER, 0).map { it.activityInfo.name }

        /**
         * Works only because the stub channel calls the handler before invokeMethod returns; with
         * no handler on the other end the reply is notImplemented.
         */
        fun call(dart: BinaryMessenger, channel: String, method: String, arguments: Any? = null): Any? {
            var got: Any? = null
            MethodChannel(dart, channel).invokeMethod(method, arguments, object : MethodChannel.Result {
                override fun success(result: Any?) { got = result }
                // Error details are dropped, e.g. "invalid_args: message required".
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { got = "$errorCode: $errorMessage" }
                override fun notImplemented() { got = "notImplemented" }
            })
            // Stays null if the handler does not reply before returning.
            return got
        }
    }
}
