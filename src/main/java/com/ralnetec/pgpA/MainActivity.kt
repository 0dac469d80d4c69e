/*
 * Hands push payloads from launch intents to Dart and offers Dart a native toast. A payload from
 * the intent's "payload" extra goes into one shared static slot and is then pushed over the push
 * channel. If the channel is not built yet, or the Dart call errors or is unimplemented, the
 * payload stays stored. It is cleared by a later successful push or when Dart pulls it with
 * getPendingPushPayload.
 */
package com.ralnetec.pgpA

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    /**
     * Stays null until configureFlutterEngine runs; flushes before then keep the payload pending.
     */
    private var pushChannel: MethodChannel? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        pushChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            PUSH_INTENT_CHANNEL
        ).apply {
            setMethodCallHandler { call, result ->
                if (call.method == "getPendingPushPayload") {
                    result.success(takePendingPayload())
                } else {
                    result.notImplemented()
                }
            }
        }
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            NATIVE_TOAST_CHANNEL
        ).setMethodCallHandler { call, result ->
            if (call.method == "show") {
                // A missing, null or whitespace-only message trims to empty and is rejected below.
                val message = call.argument<String?>("message")?.trim().orEmpty()
                if (message.isEmpty()) {
                    result.error("invalid_args", "message required", null)
                    return@setMethodCallHandler
                }
                // The result is answered right away, before the toast actually appears.
                runOnUiThread {
                    Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
                }
                result.success(null)
            } else {
                result.notImplemented()
            }
        }

        // Retries any payload stored before the channel existed, including one left by an earlier
        // instance, since the slot is static.
        flushPendingPayloadToFlutter("configureFlutterEngine")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) deliverPushIntent("onCreate", intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes later getIntent calls return this intent rather than the launch one.
        setIntent(intent)
        deliverPushIntent("onNewIntent", intent)
    }

    private fun deliverPushIntent(from: String, intent: Intent?) {
        val payload = extractPayload(intent) ?: run {
            Log.d(TAG, "[$from] no push payload, skip")
            return
        }

        Log.d(TAG, "[$from] push payload=$payload")
        // Overwrites any earlier undelivered payload, so only the latest is kept.
        pendingPayload = payload
        flushPendingPayloadToFlutter(from)
    }

    private fun extractPayload(intent: Intent?): String? {
        // For example, "  abc " gives "abc", while a blank or missing extra gives null.
        return intent?.extras?.getString("payload")?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * 尝试把 pendingPayload 通过 MethodChannel 推给 Flutter。
     * 未送达时保留 pending，待 getPendingPushPayload 取走。
     */
    private fun flushPendingPayloadToFlutter(from: String) {
        val payload = pendingPayload ?: return
        val channel = pushChannel ?: run {
            Log.d(TAG, "[$from] channel not ready, keep pending")
            return
        }
        channel.invokeMethod("onPushIntent", payload, object : MethodChannel.Result {
            override fun success(result: Any?) {
                pendingPayload = null
                Log.d(TAG, "[$from] onPushIntent delivered")
            }

            // The slot is left set, so Dart can still pull it.
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                Log.d(TAG, "[$from] onPushIntent pending ($errorCode): $errorMessage")
            }

            override fun notImplemented() {
                Log.d(TAG, "[$from] onPushIntent not implemented, keep pending")
            }
        })
    }

    private fun takePendingPayload(): String? {
        // Clears the slot so the same payload is not sent again by a later flush.
        val payload = pendingPayload
        pendingPayload = null
        if (payload != null) {
            Log.d(TAG, "getPendingPushPayload consumed")
        }
        return payload
    }

    companion object {
        const val PUSH_INTENT_CHANNEL = "com.ralnetec.pgpA/push_intent"
        const val NATIVE_TOAST_CHANNEL = "com.ralnetec.pgpA/native_toast"
        private const val TAG = "PushIntent"

        /**
         * Volatile makes writes from one thread visible to readers on another.
         */
        @Volatile
        private var pendingPayload: String? = null
    }
}
