package com.quamero.botsystem;

import static org.junit.Assert.*;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

public class NativeNotificationPolicyTest {
  static final String PROJECT = "0f8e7d6c-5b4a-4938-8271-605f4e3d2c1b";
  static final String COMPANY = "6f1c2b8e-3d4a-4b5c-9d6e-7f8091a2b3c4";

  static Map<String, String> data(String... pairs) {
    Map<String, String> data = new HashMap<>();
    for (int index = 0; index < pairs.length; index += 2) data.put(pairs[index], pairs[index + 1]);
    return data;
  }

  static long at(String utc) { return Instant.parse("2026-03-01T" + utc + ":00Z").toEpochMilli(); }

  @Test public void quietWindow() {
    Map<String, String> plain = data("quiet", "true", "start", "09:00", "end", "17:00");
    assertTrue(NativeNotificationPolicy.quiet(plain, at("09:00")));
    assertFalse(NativeNotificationPolicy.quiet(plain, at("17:00")));
    assertFalse(NativeNotificationPolicy.quiet(data("start", "09:00", "end", "17:00"), at("12:00")));
    Map<String, String> overnight = data("quiet", "true");
    assertTrue(NativeNotificationPolicy.quiet(overnight, at("23:30")));
    assertTrue(NativeNotificationPolicy.quiet(overnight, at("07:59")));
    assertFalse(NativeNotificationPolicy.quiet(overnight, at("08:00")));
    assertFalse(NativeNotificationPolicy.quiet(data("quiet", "true", "start", "10:00", "end", "10:00"), at("10:00")));
    // 12:00 UTC is 21:00 in Tokyo, inside 20:00-22:00.
    assertTrue(NativeNotificationPolicy.quiet(data("quiet", "true", "start", "20:00", "end", "22:00", "timezone", "Asia/Tokyo"), at("12:00")));
    assertTrue(NativeNotificationPolicy.quiet(data("quiet", "true", "start", "20:00", "end", "22:00", "timezone", "Mars/Base"), at("12:00")));
  }

  @Test public void projectTag() {
    String event = "ab".repeat(32);
    assertEquals("project:" + PROJECT, NativeNotificationPolicy.projectTag(data("kind", "project", "projectId", PROJECT, "companyId", COMPANY, "projectEventId", event, "revision", "1", "outcomeKind", "needs_review")));
    Map<String, String> valid = data("kind", "project", "projectId", PROJECT, "companyId", COMPANY, "projectEventId", event, "revision", "2", "outcomeKind", "completed");
    assertNotNull(NativeNotificationPolicy.projectTag(valid));
    String[][] faults = {
      { "kind", "task" }, { "projectId", "1-2-3-4-5" }, { "companyId", null }, { "projectEventId", "AB".repeat(32) },
      { "revision", "0" }, { "revision", "x" }, { "outcomeKind", "failed" },
    };
    for (String[] fault : faults) {
      Map<String, String> broken = new HashMap<>(valid);
      broken.put(fault[0], fault[1]);
      assertNull(fault[0] + "=" + fault[1], NativeNotificationPolicy.projectTag(broken));
    }
  }

  @Test public void channel() {
    assertEquals("tasks", NativeNotificationPolicy.channel(true, false));
    assertEquals("task-updates-sound-vibration", NativeNotificationPolicy.channel(true, true));
    assertEquals("task-updates-silent-vibration", NativeNotificationPolicy.channel(false, true));
    assertEquals("task-updates-silent-no-vibration", NativeNotificationPolicy.channel(false, false));
  }
}
