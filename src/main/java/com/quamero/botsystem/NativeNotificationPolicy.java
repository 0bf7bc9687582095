/*
 * Holds the decisions behind native notifications, all computed only from their arguments. These
 * cover the task identity key, foreground suppression, project message validation, quiet hours and
 * channel ids.
 */
package com.quamero.botsystem;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.UUID;

/**
 * Pure, self-contained notification decisions.
 */
final class NativeNotificationPolicy {
  static String identity(String account, String company, String bot, String task) {
    return account + ":" + company + ":" + bot + ":" + task;
  }

  /**
   * True only when foreground is set and the message's four ids join to exactly the identity
   * stored for the open task.
   */
  static boolean suppress(Map<String, String> data, String visibleTask, boolean foreground) {
    return foreground && visibleTask != null && visibleTask.equals(identity(
      data.get("accountId"),
      data.get("companyId"),
      data.get("botId"),
      data.get("taskId")
    ));
  }

  /**
   * Returns the tag only for kind "project" with canonical project and company UUIDs, a 64-hex
   * event id, a revision of at least 1, and an outcome of needs_review or completed. A missing or
   * non-numeric field throws inside the try and yields null.
   */
  static String projectTag(Map<String, String> data) {
    try {
      if (!"project".equals(data.get("kind")) || !UUID.fromString(data.get("projectId")).toString().equalsIgnoreCase(data.get("projectId")) || !UUID.fromString(data.get("companyId")).toString().equalsIgnoreCase(data.get("companyId")) || !data.getOrDefault("projectEventId", "").matches("[a-f0-9]{64}") || Integer.parseInt(data.getOrDefault("revision", "0")) < 1 || !("needs_review".equals(data.get("outcomeKind")) || "completed".equals(data.get("outcomeKind")))) return null;
      return "project:" + data.get("projectId");
    } catch (RuntimeException error) { return null; }
  }

  /**
   * The times are compared as "HH:mm" strings, which order the same as clock times. With 22:00 to
   * 08:00 the window wraps midnight: 23:15 is quiet, 12:00 is not. A bad timezone counts as quiet.
   */
  static boolean quiet(Map<String, String> data, long nowMillis) {
    if (!"true".equals(data.get("quiet"))) return false;
    String start = data.getOrDefault("start", "22:00"), end = data.getOrDefault("end", "08:00");
    if (start.equals(end)) return false;
    try {
      String formatted = DateTimeFormatter.ofPattern("HH:mm")
        .withZone(ZoneId.of(data.getOrDefault("timezone", "UTC")))
        .format(Instant.ofEpochMilli(nowMillis));
      if (start.compareTo(end) < 0) return formatted.compareTo(start) >= 0 && formatted.compareTo(end) < 0;
      return !(formatted.compareTo(start) < 0 && formatted.compareTo(end) >= 0);
    } catch (RuntimeException invalidTime) {
      return true;
    }
  }

  /**
   * Channel importance is immutable after creation, so every sound/haptic tuple
   * needs its own channel. The sound-only combination keeps the "tasks" ID.
   */
  static String channel(boolean sound, boolean vibration) {
    if (sound && !vibration) return "tasks";
    // For example, silent with vibration gives "task-updates-silent-vibration".
    return "task-updates-" + (sound ? "sound" : "silent") + (vibration ? "-vibration" : "-no-vibration");
  }
}
