/*
 * Validation helpers for the plugin's method-channel handlers. Each check looks at one value. When
 * the check fails, it replies on the given Result with a fixed code and message, passes the whole
 * arguments object back as details, and returns true. The caller then returns at once so no second
 * reply is sent.
 */
package com.lanvatia.lanvatia_ai_engine;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

class CallError {

  /**
   * Fails for null, for anything that is not a Map, and for an empty Map; a Map holding only
   * unrelated keys still passes.
   */
  static boolean argumentsInvalid(Object arguments, MethodChannel.Result result) {
    if(arguments == null || !(arguments instanceof Map)|| ((Map<?, ?>) arguments).isEmpty()) {
      result.error("1000", "参数无效", arguments);
      return true;
    }

    return false;
  }

  /**
   * Only a non-empty String passes, so a number or any other type is rejected just like null.
   */
  static boolean appKeyInvalid(Object appkey, Object arguments, MethodChannel.Result result) {
    if(appkey == null || !(appkey instanceof String) || ((String) appkey).length() == 0) {
      result.error("1001", "AppKey 无效", arguments);
      return true;
    }

    return false;
  }

  static boolean secretKeyInvalid(Object secretKey, Object arguments, MethodChannel.Result result) {
    if(secretKey == null || !(secretKey instanceof String) || ((String) secretKey).length() == 0) {
      result.error("1002", "SecretKey 无效", arguments);
      return true;
    }

    return false;
  }

  static boolean provisionNotFound(Object provision, Object arguments, MethodChannel.Result result) {
    if(provision == null || !(provision instanceof String) || ((String) provision).length() == 0) {
      result.error("1003", "没有找到授权文件", arguments);
      return true;
    }

    return false;
  }

  /**
   * Unlike the other helpers, this one always reports an error and returns nothing, so callers
   * make the null-engine check themselves and return afterwards.
   */
  static void aiEngineInvalid(Object arguments, MethodChannel.Result result) {
    result.error("2000", "AI引擎无效或者为初始化", arguments);
  }

  static boolean requestArgumentInvalid(Object request, Object arguments, MethodChannel.Result result) {
    if(request == null || !(request instanceof Map)|| ((Map<?, ?>) request).isEmpty()) {
      result.error("2002", "请求参数无效", arguments);
      return true;
    }

    return false;
  }

  static boolean audioPathInvalid(Object audioPath, Object arguments, MethodChannel.Result result) {
    if(audioPath == null || !(audioPath instanceof String)|| ((String) audioPath).length() == 0) {
      result.error("2003", "请传入音频路径参数", arguments);
      return true;
    }

    return false;
  }
}
