package com.quamero.botsystem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** The page asks for dictation through the bridge and reads the "bot-dictation" replies. */
@RunWith(RobolectricTestRunner.class)
public class DictationTest {
  static final String A = "aaaaaaaa-1111-4222-8333-444444444444";
  static final String B = "bbbbbbbb-1111-4222-8333-444444444444";

  MainActivity activity;
  MainActivity.Bridge page;

  @Before public void open() {
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    page = Page.bridge(activity);
    page.signIn(AppTest.ACCOUNT);
  }

  AlertDialog dictate(String id) {
    page.dictate("{\"id\":\"" + id + "\",\"accountId\":\"" + AppTest.ACCOUNT + "\",\"companyId\":\"" + AppTest.COMPANY + "\"}");
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  static EditText words(AlertDialog dialog) { return (EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(2); }
  static String status(AlertDialog dialog) { return ((TextView) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(1)).getText().toString(); }

  static void click(AlertDialog dialog, int button) {
    dialog.getButton(button).performClick();
    idle();
  }

  /** Runs what the main looper has queued, such as a dialog's dismiss listener. */
  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  static Bundle heard(String text) {
    Bundle results = new Bundle();
    results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
    return results;
  }

  /** The last reply, which must be for this request. */
  JSONObject reply(String id) throws Exception {
    JSONObject reply = Page.received(activity, "bot-dictation");
    assertEquals(id, reply.getString("id"));
    assertEquals(AppTest.ACCOUNT, reply.getString("accountId"));
    assertEquals(AppTest.COMPANY, reply.getString("companyId"));
    return reply;
  }

  void assertCancelled(String id) throws Exception { assertTrue(reply(id).getBoolean("cancelled")); }

  @Test public void typedTextIsInserted() throws Exception {
    AlertDialog dialog = dictate(A);
    words(dialog).setText("Ship it today");
    click(dialog, AlertDialog.BUTTON_POSITIVE);
    JSONObject reply = reply(A);
    assertEquals("Ship it today", reply.getString("text"));
    assertFalse(reply.has("cancelled"));
    assertFalse(dialog.isShowing());
  }

  @Test public void dictatedTextIsInserted() throws Exception {
    AlertDialog dialog = dictate(A);
    click(dialog, AlertDialog.BUTTON_NEUTRAL);
    assertEquals(103, shadowOf(activity).getLastRequestedPermission().requestCode);
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    activity.onRequestPermissionsResult(103, new String[] { Manifest.permission.RECORD_AUDIO }, new int[] { PackageManager.PERMISSION_GRANTED });
    ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    recognizer.triggerOnPartialResults(heard("Ship"));
    assertEquals("Ship", words(dialog).getText().toString());
    recognizer.triggerOnResults(heard("Ship it today"));
    click(dialog, AlertDialog.BUTTON_POSITIVE);
    assertEquals("Ship it today", reply(A).getString("text"));
  }

  @Test public void cancelAndBackReplyCancelled() throws Exception {
    click(dictate(A), AlertDialog.BUTTON_NEGATIVE);
    assertCancelled(A);
    dictate(B).onBackPressed();
    idle();
    assertCancelled(B);
  }

  @Test public void pageCancelsById() throws Exception {
    AlertDialog dialog = dictate(A);
    page.cancelDictation(B);
    assertTrue(dialog.isShowing());
    page.cancelDictation(A);
    idle();
    assertFalse(dialog.isShowing());
    assertCancelled(A);
  }

  @Test public void accountChangeClosesTheDialog() throws Exception {
    AlertDialog dialog = dictate(A);
    page.signIn("account-2");
    idle();
    assertFalse(dialog.isShowing());
    assertCancelled(A);
    page.signIn(AppTest.ACCOUNT);
    dictate(B);
    page.signOut();
    idle();
    assertCancelled(B);
  }

  @Test public void insertIsRefusedForBlankTextAndWhileRecording() {
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    AlertDialog dialog = dictate(A);
    words(dialog).setText("   ");
    click(dialog, AlertDialog.BUTTON_POSITIVE);
    click(dialog, AlertDialog.BUTTON_NEUTRAL);
    shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnPartialResults(heard("Ship"));
    click(dialog, AlertDialog.BUTTON_POSITIVE);
    assertTrue(dialog.isShowing());
    assertNull(Page.sent(activity));
  }

  @Test public void deniedPermissionAndRecognizerErrorKeepTheDialog() {
    AlertDialog dialog = dictate(A);
    click(dialog, AlertDialog.BUTTON_NEUTRAL);
    activity.onRequestPermissionsResult(103, new String[] { Manifest.permission.RECORD_AUDIO }, new int[] { PackageManager.PERMISSION_DENIED });
    assertTrue(status(dialog).startsWith("Microphone permission was denied"));
    assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    click(dialog, AlertDialog.BUTTON_NEUTRAL);
    ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    recognizer.triggerOnPartialResults(heard("Ship"));
    recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
    assertTrue(status(dialog).startsWith("Speech could not finish"));
    assertTrue(recognizer.isDestroyed());
    assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    assertEquals("Ship", words(dialog).getText().toString());
  }

  @Test public void secondRequestCancelsTheFirstOnce() throws Exception {
    dictate(A);
    AlertDialog second = dictate(B);
    assertCancelled(A);
    String sent = Page.sent(activity);
    idle();
    assertSame("nothing more reached the page", sent, Page.sent(activity));
    words(second).setText("For B");
    click(second, AlertDialog.BUTTON_POSITIVE);
    assertEquals("For B", reply(B).getString("text"));
  }
}
