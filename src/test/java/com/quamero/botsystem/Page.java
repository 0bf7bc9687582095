package com.quamero.botsystem;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import org.json.JSONException;
import org.json.JSONObject;

/** Plays the web page: the bridge it calls and the events MainActivity sends it. */
final class Page {
  static WebView web(MainActivity activity) {
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  static MainActivity.Bridge bridge(MainActivity activity) {
    return (MainActivity.Bridge) shadowOf(web(activity)).getJavascriptInterface("BotNative");
  }

  /** The web app finished loading. */
  static void loaded(MainActivity activity) {
    WebView web = web(activity);
    shadowOf(web).getWebViewClient().onPageFinished(web, MainActivity.WEB_APP);
  }

  static String sent(MainActivity activity) { return shadowOf(web(activity)).getLastEvaluatedJavascript(); }

  /** The detail of the last event sent to the page, which must be of this type. */
  static JSONObject received(MainActivity activity, String event) throws JSONException {
    String script = sent(activity);
    assertTrue(script, script != null && script.startsWith("window.dispatchEvent(new CustomEvent(\"" + event + "\""));
    return new JSONObject(script.substring(script.indexOf("detail: ") + 8, script.lastIndexOf(" }))")));
  }
}
