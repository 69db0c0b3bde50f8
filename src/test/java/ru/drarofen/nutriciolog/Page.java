package ru.drarofen.nutriciolog;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import healthconnect.ShadowHealthConnectManager;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Launches MainActivity and calls its plugins as the web page does, through Capacitor's JS bridge. */
final class Page {
  /** The ids under which MainActivity registers the app's own plugins. */
  static final String[] PLUGINS = {"NutritionHealth", "CredentialAutofill", "NutritionAppearance",
    "NutritionShareImage", "NutritionAppUpdate"};
  private static final String REPLY = "window.Capacitor.fromNative(";
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  private int callbackId;
  private String seen;

  Page(Intent intent) {
    // The host's part: the device's WebView and Health Connect, then the launch.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "124.0.6367.82";
    ShadowWebView.setCurrentWebViewPackage(webView);
    ShadowHealthConnectManager.install();
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
  }

  static Intent launcher() {
    return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
  }

  WebView webView() {
    return activity.getBridge().getWebView();
  }

  /** Posts a call to the bridge and returns its callback id; the reply comes later. */
  String post(String pluginId, String methodName, JSONObject options) throws Exception {
    String id = String.valueOf(++callbackId);
    MessageHandler handler =
      (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
    handler.postMessage(new JSONObject().put("callbackId", id).put("pluginId", pluginId)
      .put("methodName", methodName).put("options", options).toString());
    return id;
  }

  /** Calls a plugin method and waits for its reply. */
  JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
    return reply(post(pluginId, methodName, options));
  }

  JSONObject call(String pluginId, String methodName) throws Exception {
    return call(pluginId, methodName, new JSONObject());
  }

  /**
   * Runs the main looper one due task at a time until the WebView evaluates the reply to this
   * callback id, as the page's fromNative would receive it. A task not yet due, such as a call's
   * 20-second timeout, waits: running it would move the clock on.
   */
  JSONObject reply(String id) throws Exception {
    for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
      if (!shadowOf(Looper.getMainLooper()).isIdle()) shadowOf(Looper.getMainLooper()).runOneTask();
      String script = shadowOf(webView()).getLastEvaluatedJavascript();
      // Each evaluation is a new string: one already returned is not taken twice.
      if (script != seen && script != null && script.startsWith(REPLY)) {
        JSONObject reply = new JSONObject(script.substring(REPLY.length(), script.length() - 1));
        if (id.equals(reply.getString("callbackId"))) {
          seen = script;
          return reply;
        }
      }
      Thread.sleep(2);
    }
    throw new AssertionError("no reply to callback " + id);
  }
}
