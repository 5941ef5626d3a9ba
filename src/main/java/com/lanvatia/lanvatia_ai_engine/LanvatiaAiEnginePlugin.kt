/*
 * Wires a LanvatiaAiEngine to Flutter: on attach it opens the "lanvatia.aiengine.plugin" method
 * channel and makes the engine its call handler, while activity callbacks keep the engine's
 * m_activity set to the current activity or null. onAttachedToEngine must run first, as every
 * other callback uses the lateinit fields it sets.
 */
package com.lanvatia.lanvatia_ai_engine

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel

class LanvatiaAiEnginePlugin: FlutterPlugin, ActivityAware {
  /// The MethodChannel that will handle the communication between Flutter and native Android
  private lateinit var channel: MethodChannel

  private lateinit var engine: LanvatiaAiEngine



  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "lanvatia.aiengine.plugin")
    engine = LanvatiaAiEngine(flutterPluginBinding.applicationContext, channel)
    channel.setMethodCallHandler(engine)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    engine.destroy()
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    engine.m_activity = binding.activity
  }

  /**
   * Between a config-change detach and the reattach, m_activity stays null, so the engine must
   * cope without an activity.
   */
  override fun onDetachedFromActivityForConfigChanges() {
    engine.m_activity = null
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    engine.m_activity = binding.activity
  }

  override fun onDetachedFromActivity() {
    engine.m_activity = null
  }
}
