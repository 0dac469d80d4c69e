// Stands in for Flutter's channels: a call runs at once on the handler at the other end.
package io.flutter.plugin.common

class BinaryMessenger(other: BinaryMessenger? = null) {
    val handlers = mutableMapOf<String, (MethodCall, MethodChannel.Result) -> Unit>()
    var other: BinaryMessenger? = other?.also { it.other = this }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: (MethodCall, Result) -> Unit) {
        messenger.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?, result: Result) {
        val handler = messenger.other?.handlers?.get(name) ?: return result.notImplemented()
        handler(MethodCall(method, arguments), result)
    }
}
