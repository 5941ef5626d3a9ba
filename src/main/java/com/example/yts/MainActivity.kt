/*
 * Hosts the Flutter app in an Android activity, keeping FlutterActivity's default behaviour.
 */
package com.example.yts

import io.flutter.embedding.android.FlutterActivity

class MainActivity: FlutterActivity()
