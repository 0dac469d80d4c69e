/*
 * Runs a Flutter-hosted activity with no native behavior of its own.
 */
package com.ralnetec.pgp

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity()
