// Stands in for Flutter's engine: no Dart runs; the Dart end of each channel is a second messenger.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()
    val dartMessenger = BinaryMessenger(dartExecutor.binaryMessenger)

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
