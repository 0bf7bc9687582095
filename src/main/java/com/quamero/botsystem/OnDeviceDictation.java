/*
 * Runs a dialog where the user dictates with the device's on-device recognizer, edits the words
 * and inserts them. Each request is a JSON payload with a UUID id, and the current predicate must
 * keep accepting it. Otherwise validateCurrent, cancelId or the Insert button end it. The flow
 * goes start, permission, an external permissionResult for request code 103, then record, and stop
 * ends every recording. A request ends by reporting the inserted text or a cancellation through
 * the result consumer, and request and dialog are then cleared.
 */
package com.quamero.botsystem;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts speech to text with Android's on-device recognizer. Captured words
 * remain editable; the request is cleared as soon as the review/result flow
 * finishes.
 */
final class OnDeviceDictation {
  private final Activity activity;
  private final Predicate<JSONObject> current;
  private final Consumer<JSONObject> result;
  /**
   * Main-looper handler for the one-minute cutoff. stop() removes every callback on it.
   */
  private final Handler timer = new Handler(Looper.getMainLooper());
  private JSONObject request;
  private AlertDialog dialog;
  private EditText words;
  private TextView status;
  private SpeechRecognizer recognizer;
  private boolean listening;
  /**
   * True while the microphone permission prompt is pending. Insert and editing stay disabled until
   * it is answered.
   */
  private boolean requesting;
  /**
   * Set when Insert is used, so closed() does not also report a cancellation.
   */
  private boolean delivered;

  OnDeviceDictation(Activity activity, Predicate<JSONObject> current, Consumer<JSONObject> result) {
    this.activity = activity;
    this.current = current;
    this.result = result;
  }

  void start(JSONObject payload) {
    // A payload without a canonical UUID id, or one that is not current, is ignored. Any earlier
    // request is then ended and reported as cancelled.
    if (!NativeMessaging.uuid(payload.optString("id")) || !current.test(payload)) return;
    cancel();
    request = payload;
    delivered = false;
    LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(32, 16, 32, 16);
    TextView explanation = new TextView(activity);
    explanation.setText("Dictate on this device, then review your words. No OpenAI call or paid transcription is used. Recording stops after one minute.");
    layout.addView(explanation);
    status = new TextView(activity);
    layout.addView(status);
    words = new EditText(activity);
    words.setHint("Your dictated draft");
    words.setMinLines(4);
    words.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    // Caps the draft at 30000 characters.
    words.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30000) });
    layout.addView(words);
    AlertDialog shown = dialog = new AlertDialog.Builder(activity)
      .setTitle("Dictation")
      .setView(layout)
      .setNegativeButton("Cancel", null)
      .setNeutralButton("Start dictation", null)
      .setPositiveButton("Insert into message", null)
      .create();
    // Cancel, back and insert end here; cancel() runs closed() itself, since this listener runs
    // later, from the main looper's queue, and then skips a dialog that is no longer the open one.
    dialog.setOnDismissListener(ignored -> { if (dialog == shown) closed(); });
    dialog.show();
    // The handlers are attached after show() through getButton and replace the builder's default
    // dismiss, so a click that returns early leaves the dialog open.
    Button dictate = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
    dictate.setOnClickListener(button -> {
      if (listening) {
        stop();
        status.setText("Review your words before inserting.");
      } else {
        permission();
      }
    });
    Button send = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    send.setOnClickListener(button -> {
      // The check uses the trimmed text, but the untrimmed text is what gets emitted.
      if (listening || requesting || !valid() || words.getText().toString().trim().isEmpty()) return;
      // Set before dismiss, because the dismiss listener's closed() reads it.
      delivered = true;
      emit(words.getText().toString());
      dialog.dismiss();
    });
    words.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
      public void onTextChanged(CharSequence value, int start, int before, int count) { buttons(); }
      public void afterTextChanged(Editable value) {}
    });
    // Dictation needs API 31 and on-device recognition. Without them the Start button is disabled,
    // but typing and Insert still work.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !SpeechRecognizer.isOnDeviceRecognitionAvailable(activity)) {
      status.setText("On-device speech recognition is unavailable. Use your keyboard’s microphone according to its system settings.");
      dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
    }
    buttons();
  }

  private boolean valid() { return request != null && current.test(request); }
  /**
   * Lets the owner end a request that has stopped being current, which reports a cancellation.
   */
  void validateCurrent() { if (request != null && !valid()) cancel(); }
  void cancelId(String id) { if (request != null && request.optString("id").equals(id)) cancel(); }

  /**
   * The cleanup is done at once, so a request started next cannot be taken for this one.
   */
  void cancel() {
    // The dialog is captured first because closed() sets the field to null.
    AlertDialog open = dialog;
    closed();
    if (open != null) open.dismiss();
  }

  /** If nothing was inserted, a cancellation is reported. */
  private void closed() {
    stop();
    if (!delivered) emit(null);
    request = null;
    dialog = null;
  }

  private void buttons() {
    // After closed() the dialog is null, so the stop() calls made during cleanup skip the buttons.
    if (dialog == null) return;
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!listening && !requesting && !words.getText().toString().trim().isEmpty());
    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setText(listening ? "Stop recording" : "Start dictation");
    words.setEnabled(!listening && !requesting);
  }

  private void permission() {
    if (!valid()) return;
    if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      requesting = true;
      buttons();
      activity.requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 103);
    } else record();
  }

  /**
   * requesting is cleared even for a stale request, and a denial leaves the dialog open with a
   * message.
   */
  void permissionResult(boolean granted) {
    requesting = false;
    if (!valid()) return;
    if (granted) record();
    else { status.setText("Microphone permission was denied. Enable it in this app’s Android settings to dictate."); buttons(); }
  }

  private void record() {
    if (!valid() || Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !SpeechRecognizer.isOnDeviceRecognitionAvailable(activity)) return;
    // Releases any earlier recognizer and timer, so at most one recording runs.
    stop();
    listening = true;
    // Each new recording replaces the previous draft.
    words.setText("");
    buttons();
    status.setText("Listening…");
    // Captured so that callbacks and the timer for an older request are ignored once another
    // request is current.
    String id = request.optString("id");
    try {
      recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(activity);
      recognizer.setRecognitionListener(new RecognitionListener() {
        private boolean live() { return listening && valid() && request.optString("id").equals(id); }
        private void transcript(Bundle bundle) {
          if (!live()) return;
          ArrayList<String> values = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
          // The first candidate replaces the whole text on each partial or final result.
          if (values != null && !values.isEmpty()) words.setText(values.get(0));
        }
        public void onReadyForSpeech(Bundle params) {}
        public void onBeginningOfSpeech() {}
        public void onRmsChanged(float value) {}
        public void onBufferReceived(byte[] value) {}
        public void onEndOfSpeech() {}
        public void onPartialResults(Bundle bundle) { transcript(bundle); }
        public void onEvent(int type, Bundle params) {}
        public void onError(int error) {
          if (!live()) return;
          stop(); status.setText("Speech could not finish on this device. Review any captured words, or check the language and microphone in Android settings.");
        }
        public void onResults(Bundle bundle) {
          if (!live()) return;
          transcript(bundle); stop(); status.setText("Review your words before inserting.");
        }
      });
      Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag())
        .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
      recognizer.startListening(intent);
      // The cutoff is 60000 ms, one minute. It checks the same request id, and stop() removes it
      // earlier.
      timer.postDelayed(() -> { if (listening && valid() && request.optString("id").equals(id)) { stop(); status.setText("Recording stopped. Review your words."); } }, 60000L);
    } catch (Exception error) {
      stop(); status.setText("On-device speech is unavailable for this language. Use the keyboard or check Android speech settings.");
    }
  }

  /**
   * Safe to call repeatedly. The recognizer is cancelled, then destroyed, then released.
   */
  private void stop() {
    listening = false;
    requesting = false;
    timer.removeCallbacksAndMessages(null);
    if (recognizer != null) {
      recognizer.cancel();
      recognizer.destroy();
      recognizer = null;
    }
    buttons();
  }

  private void emit(String text) {
    // Nothing is reported once the request is cleared, so a request reports at most once. A
    // payload missing id, accountId or companyId makes getString throw, and then nothing is
    // reported.
    if (request == null) return;
    try {
      JSONObject payload = new JSONObject()
        .put("id", request.getString("id"))
        .put("accountId", request.getString("accountId"))
        .put("companyId", request.getString("companyId"));
      if (text == null) payload.put("cancelled", true);
      else payload.put("text", text);
      result.accept(payload);
    } catch (JSONException ignored) {}
  }
}
