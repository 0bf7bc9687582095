/*
 * Receives Firebase push messages and turns them into Android notifications for tasks and
 * projects, or prunes stale ones when a badge message arrives. onMessageReceived checks the
 * account against the stored one, drops repeated deliveries using a persisted "seen" set, and
 * skips a task the user has open while the app is focused. It then picks a channel from the sound
 * and vibration settings and posts a notification tagged by task or project. The static setters
 * record foreground, focus and the open task, and onMessageReceived reads that state. The
 * SharedPreferences file holds the account, token, client id and seen ids.
 */
package com.quamero.botsystem;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;

@SuppressWarnings("deprecation") public class NativeMessaging extends FirebaseMessagingService {
  /**
   * Volatile so values written through the static setters are seen by onMessageReceived, which
   * Firebase runs off the main thread.
   */
  private static volatile boolean foreground = false;
  private static volatile boolean focused = false;
  private static volatile String visibleTask = null;

  static void foreground(boolean value) { foreground = value; }
  static void focused(boolean value) { focused = value; }
  static void clearVisible() { visibleTask = null; }
  /**
   * Ignores calls with an empty account or a company, bot or task id that is not a canonical UUID.
   */
  static void visible(
    String accountId,
    String companyId,
    String botId,
    String taskId,
    boolean open
  ) {
    if (
      accountId.isEmpty() ||
      !uuid(companyId) ||
      !uuid(botId) ||
      !uuid(taskId)
    ) return;
    String identity = NativeNotificationPolicy.identity(
      accountId,
      companyId,
      botId,
      taskId
    );
    // Closing clears the marker only if it names this same task, so closing task B while A is open
    // leaves A marked.
    if (open) visibleTask = identity;
    else if (identity.equals(visibleTask)) visibleTask = null;
  }

  /**
   * Creates or updates the channel for this sound/vibration pair and returns its id. When the user
   * has already lowered the importance of the "tasks" channel, new channels never get a higher
   * importance than that, so a user who set "tasks" to low keeps every variant low.
   */
  static String channel(Context context, boolean sound, boolean vibration) {
    String id = NativeNotificationPolicy.channel(sound, vibration);
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    NotificationChannel legacy = manager.getNotificationChannel("tasks");
    int importance = sound || vibration ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_LOW;
    if (legacy != null) importance = Math.min(importance, legacy.getImportance());
    NotificationChannel channel = new NotificationChannel(
      id,
      "Task updates · " + (sound ? "sound" : "silent") + (vibration ? " + vibration" : ""),
      importance
    );
    channel.setShowBadge(true);
    channel.enableVibration(vibration);
    channel.setBypassDnd(false);
    channel.setSound(
      sound ? (
        legacy == null ? Settings.System.DEFAULT_NOTIFICATION_URI : legacy.getSound()
      ) : null,
      new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
    );
    manager.createNotificationChannel(channel);
    return id;
  }

  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("bot-native-push", Context.MODE_PRIVATE);
  }

  /**
   * Generates a random id on first use and persists it, so later calls return the same id until
   * the preferences are wiped.
   */
  static String clientId(Context context) {
    String id = prefs(context).getString("clientId", "");
    if (id.isEmpty()) {
      id = UUID.randomUUID().toString();
      prefs(context).edit().putString("clientId", id).apply();
    }
    return id;
  }

  /**
   * Parses the string and prints it back, then compares the two ignoring case, so only canonical
   * 8-4-4-4-12 text passes. Null or unparseable input makes the parse throw, and the result is
   * false.
   */
  static boolean uuid(String value) {
    try { return UUID.fromString(value).toString().equalsIgnoreCase(value); } catch (Exception error) { return false; }
  }

  static void clear(Context context) {
    clearVisible();
    // The token and clientId are kept. Removing "seen" means ids received before this point are no
    // longer treated as duplicates.
    prefs(context).edit().remove("accountId").remove("registered").remove("seen").apply();
    context.getSystemService(NotificationManager.class).cancelAll();
  }

  @Override public void onNewToken(String token) {
    // Dropping "registered" marks the new token as not yet registered.
    prefs(this).edit().putString("token", token).remove("registered").apply();
  }

  @Override public void onMessageReceived(RemoteMessage message) {
    Map<String, String> data = message.getData();
    String delivery = data.getOrDefault("id", "");
    String account = data.getOrDefault("accountId", "");
    String task = data.getOrDefault("taskId", "");
    String company = data.getOrDefault("companyId", "");
    String bot = data.getOrDefault("botId", "");
    // A message is handled only when its account equals the stored non-empty account and its id is
    // 64 lowercase hex characters.
    if (!account.equals(prefs(this).getString("accountId", "")) || account.isEmpty() || !delivery.matches("[a-f0-9]{64}")) return;

    if ("badge".equals(data.get("kind"))) {
      // Pruning runs only when the server's active list is complete, because a truncated list
      // would cancel notifications that are still active. Task tags are checked here and
      // "project:" tags in the next block. Untagged notifications are never touched.
      if (!"true".equals(data.get("activeTruncated"))) {
        try {
          JSONArray ids = new JSONArray(data.getOrDefault("activeTaskIds", "[]"));
          Set<String> active = new HashSet<>();
          for (int index = 0; index < ids.length(); index += 1) active.add(ids.getString(index));
          NotificationManager manager = getSystemService(NotificationManager.class);
          for (StatusBarNotification existing : manager.getActiveNotifications()) {
            if (existing.getTag() != null && !existing.getTag().startsWith("project:") && !active.contains(existing.getTag())) manager.cancel(existing.getTag(), existing.getId());
          }
        } catch (Exception ignored) {}
      }
      if (data.containsKey("activeProjectIds") && !"true".equals(data.get("activeProjectsTruncated"))) {
        try {
          JSONArray ids = new JSONArray(data.get("activeProjectIds"));
          Set<String> active = new HashSet<>();
          for (int index = 0; index < ids.length(); index += 1) active.add("project:" + ids.getString(index));
          NotificationManager manager = getSystemService(NotificationManager.class);
          for (StatusBarNotification existing : manager.getActiveNotifications()) {
            if (existing.getTag() != null && existing.getTag().startsWith("project:") && !active.contains(existing.getTag())) manager.cancel(existing.getTag(), existing.getId());
          }
        } catch (Exception ignored) {}
      }
      return;
    }
    boolean projectKind = "project".equals(data.get("kind"));
    String project = data.getOrDefault("projectId", "");
    // A project message needs a valid tag from the policy class. A task message needs canonical
    // UUIDs for the task, company and bot.
    boolean valid = projectKind ? NativeNotificationPolicy.projectTag(data) != null : uuid(task) && uuid(company) && uuid(bot);
    if (!valid) return;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
    // The lock makes the check and the insert one step for concurrent deliveries in this process.
    // After 200 ids the set is reset to hold only the current one, so a much older id could be
    // shown again if it is redelivered.
    synchronized (NativeMessaging.class) {
      Set<String> seen = new HashSet<>(prefs(this).getStringSet("seen", Collections.emptySet()));
      if (seen.contains(delivery)) return;
      seen.add(delivery);
      if (seen.size() > 200) { seen.clear(); seen.add(delivery); }
      prefs(this).edit().putStringSet("seen", seen).apply();
    }
    // Only task notifications are suppressed, and only when the app is both foreground and
    // focused.
    if (!projectKind && NativeNotificationPolicy.suppress(data, visibleTask, foreground && focused)) return;
    NotificationChannel existingChannel = getSystemService(NotificationManager.class).getNotificationChannel("tasks");
    // If the user has turned off the "tasks" channel, nothing is posted on any channel.
    if (existingChannel != null && existingChannel.getImportance() == NotificationManager.IMPORTANCE_NONE) return;
    boolean quiet = NativeNotificationPolicy.quiet(data, System.currentTimeMillis());
    // Sound is on unless the message says "false". Vibration is on only for "true". Quiet hours
    // turn both off.
    boolean sound = !quiet && !"false".equals(data.get("sound"));
    boolean vibration = !quiet && "true".equals(data.get("haptics"));
    String channel = channel(this, sound, vibration);
    NotificationManager manager = getSystemService(NotificationManager.class);
    Intent intent = new Intent(this, MainActivity.class)
      .setAction("bot-task")
      .setData(Uri.parse("botsystem://task/" + task))
      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
      .putExtra("taskId", task)
      .putExtra("companyId", company)
      .putExtra("botId", bot)
      .putExtra("accountId", account);
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    // Request code 0 is shared, but the data URI carries the task or project id, so each target
    // gets its own PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras when one is reused.
    PendingIntent pending = PendingIntent.getActivity(this, 0, projectKind
      ? new Intent(this, MainActivity.class).setAction("bot-project").setData(Uri.parse("botsystem://project/" + project)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("projectId", project).putExtra("companyId", company).putExtra("projectEventId", data.get("projectEventId")).putExtra("accountId", account)
      : intent, flags);
    int badge = 0;
    // Clamped to 0..9999. For example "12000" becomes 9999, "-3" becomes 0, and non-numeric text
    // leaves 0.
    try { badge = Math.max(0, Math.min(9999, Integer.parseInt(data.getOrDefault("badge", "0")))); } catch (NumberFormatException ignored) {}
    // The tag is the task id or "project:" plus the project id, with id 0. A newer message for the
    // same target replaces the earlier notification, and these are the tags that badge pruning
    // matches.
    manager.notify(projectKind ? "project:" + project : task, 0, new NotificationCompat.Builder(this, channel)
      .setSilent(quiet || (!sound && !vibration))
      .setSmallIcon(android.R.drawable.ic_dialog_info)
      .setContentTitle(data.getOrDefault("title", "Automations247"))
      .setContentText(data.getOrDefault("body", "Your team has an update."))
      .setContentIntent(pending)
      .setAutoCancel(true)
      .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
      .setGroup(company)
      .setNumber(badge)
      .build());
  }
}
