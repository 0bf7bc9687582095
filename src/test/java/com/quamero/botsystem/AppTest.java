package com.quamero.botsystem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import com.google.firebase.messaging.RemoteMessage;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Set;
import java.util.TreeSet;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Firebase's part is played by calling the service as Firebase does; the page's by Page. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
  static final String ACCOUNT = "account-1";
  static final String COMPANY = NativeNotificationPolicyTest.COMPANY;
  static final String BOT = "0a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d";
  static final String TASK = "11111111-2222-4333-8444-555555555555";
  static final String OTHER_TASK = "99999999-8888-4777-8666-555555555555";
  static final String PROJECT = NativeNotificationPolicyTest.PROJECT;
  static final String OTHER_PROJECT = "1b2c3d4e-5f60-4718-8293-a4b5c6d7e8f9";

  final Application app = RuntimeEnvironment.getApplication();
  final NotificationManager manager = app.getSystemService(NotificationManager.class);
  ActivityController<MainActivity> controller;
  MainActivity activity;
  MainActivity.Bridge page;
  NativeMessaging service;
  int deliveries;

  @Before public void reset() {
    NativeMessaging.foreground(false);
    NativeMessaging.focused(false);
    NativeMessaging.clearVisible();
  }

  void launch(Intent intent) {
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    page = Page.bridge(activity);
    Page.loaded(activity);
  }

  void signedIn() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    page.signIn(ACCOUNT);
    service = Robolectric.setupService(NativeMessaging.class);
  }

  /** A task message for the signed-in account with a new delivery id; pairs override or (null) drop fields. */
  void deliver(String... pairs) {
    Bundle bundle = new Bundle();
    bundle.putString("id", String.format("%064x", ++deliveries));
    bundle.putString("accountId", ACCOUNT);
    bundle.putString("companyId", COMPANY);
    bundle.putString("botId", BOT);
    bundle.putString("taskId", TASK);
    for (int index = 0; index < pairs.length; index += 2) bundle.putString(pairs[index], pairs[index + 1]);
    service.onMessageReceived(new RemoteMessage(bundle));
  }

  void project(String id) {
    deliver("kind", "project", "projectId", id, "projectEventId", "ef".repeat(32), "revision", "1", "outcomeKind", "completed");
  }

  boolean shows(String... pairs) {
    manager.cancelAll();
    deliver(pairs);
    return manager.getActiveNotifications().length > 0;
  }

  Set<String> tags() {
    Set<String> tags = new TreeSet<>();
    for (StatusBarNotification shown : manager.getActiveNotifications()) tags.add(shown.getTag());
    return tags;
  }

  @Test public void newTokenIsStoredAndDropsTheRegisteredMark() throws Exception {
    signedIn();
    page.registered();
    service.onNewToken("token-2");
    JSONObject registration = new JSONObject(page.registration());
    assertEquals("token-2", registration.getString("token"));
    assertFalse(registration.getBoolean("registered"));
  }

  @Test public void taskMessageNotifiesAndItsTapReachesThePage() throws Exception {
    signedIn();
    deliver("title", "Review ready", "body", "Two drafts", "badge", "12000");
    Notification shown = shadowOf(manager).getNotification(TASK, 0);
    assertEquals("Review ready", shown.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Two drafts", shown.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(9999, shown.number);
    assertEquals(COMPANY, shown.getGroup());
    assertEquals("tasks", shown.getChannelId());
    Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    assertEquals("bot-task", tap.getAction());
    controller.newIntent(tap);
    JSONObject extras = Page.received(activity, "bot-task");
    assertEquals(TASK, extras.getString("taskId"));
    assertEquals(BOT, extras.getString("botId"));
    assertEquals(COMPANY, extras.getString("companyId"));
    assertEquals(ACCOUNT, extras.getString("accountId"));
  }

  @Test public void projectMessageNotifiesUnderItsTag() {
    signedIn();
    project(PROJECT);
    Intent tap = shadowOf(shadowOf(manager).getNotification("project:" + PROJECT, 0).contentIntent).getSavedIntent();
    assertEquals("bot-project", tap.getAction());
    assertEquals(PROJECT, tap.getStringExtra("projectId"));
    assertEquals("ef".repeat(32), tap.getStringExtra("projectEventId"));
  }

  @Test public void quietHoursSoundAndHapticsChooseTheChannel() {
    signedIn();
    manager.createNotificationChannel(new NotificationChannel("tasks", "Tasks", NotificationManager.IMPORTANCE_LOW));
    deliver("haptics", "true");
    Notification shown = shadowOf(manager).getNotification(TASK, 0);
    assertEquals("task-updates-sound-vibration", shown.getChannelId());
    assertEquals(Notification.GROUP_ALERT_ALL, shown.getGroupAlertBehavior());
    // The user lowered "tasks", so the new channel is no louder.
    assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel(shown.getChannelId()).getImportance());
    deliver("sound", "false");
    assertEquals("task-updates-silent-no-vibration", shadowOf(manager).getNotification(TASK, 0).getChannelId());
    // A window from now to an hour later, so now is always inside it.
    ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
    DateTimeFormatter format = DateTimeFormatter.ofPattern("HH:mm");
    deliver("quiet", "true", "start", format.format(now), "end", format.format(now.plusHours(1)), "haptics", "true");
    shown = shadowOf(manager).getNotification(TASK, 0);
    assertEquals("task-updates-silent-no-vibration", shown.getChannelId());
    assertEquals(Notification.GROUP_ALERT_SUMMARY, shown.getGroupAlertBehavior());
  }

  @Test public void badgeCancelsWhatIsNoLongerActive() {
    signedIn();
    deliver();
    deliver("taskId", OTHER_TASK);
    project(PROJECT);
    project(OTHER_PROJECT);
    deliver("kind", "badge", "activeTaskIds", "[\"" + TASK + "\"]", "activeProjectIds", "[\"" + PROJECT + "\"]");
    assertEquals(new TreeSet<>(Set.of(TASK, "project:" + PROJECT)), tags());
  }

  @Test public void badgeWithTruncatedOrMissingLists() {
    signedIn();
    deliver();
    project(PROJECT);
    deliver("kind", "badge", "activeTruncated", "true", "activeProjectIds", "[]", "activeProjectsTruncated", "true");
    assertEquals(new TreeSet<>(Set.of(TASK, "project:" + PROJECT)), tags());
    // No task list cancels every task; no project list leaves the projects.
    deliver("kind", "badge");
    assertEquals(Set.of("project:" + PROJECT), tags());
  }

  @Test public void visibleTaskIsNotNotified() {
    signedIn();
    controller.windowFocusChanged(true);
    page.visible(ACCOUNT, COMPANY, BOT, TASK, true);
    assertFalse(shows());
    assertTrue(shows("taskId", OTHER_TASK));
  }

  @Test public void taskMessageChecks() {
    signedIn();
    assertFalse(shows("accountId", "account-2"));
    assertFalse(shows("id", "AB".repeat(32)));
    assertFalse(shows("taskId", "1-2-3-4-5"));
    assertTrue(shows("id", "ab".repeat(32)));
    assertFalse(shows("id", "ab".repeat(32)));
    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    assertFalse(shows("id", "cd".repeat(32)));
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    assertTrue(shows("id", "cd".repeat(32)));
    manager.createNotificationChannel(new NotificationChannel("tasks", "Tasks", NotificationManager.IMPORTANCE_NONE));
    assertFalse(shows());
  }

  @Test public void startOpensTheWebAppAndAsksForNotifications() {
    launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    assertEquals(MainActivity.WEB_APP, shadowOf(Page.web(activity)).getLastLoadedUrl());
    assertTrue(Page.web(activity).getSettings().getJavaScriptEnabled());
    assertNotNull(page);
    assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS }, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
  }

  @Test public void signOutClearsTheAccountAndTheNotifications() {
    signedIn();
    assertEquals(ACCOUNT, NativeMessaging.prefs(app).getString("accountId", ""));
    deliver();
    page.signOut();
    assertEquals(0, manager.getActiveNotifications().length);
    assertFalse(shows());
  }

  @Test public void pageRegistersTheDevice() throws Exception {
    signedIn();
    JSONObject registration = new JSONObject(page.registration());
    assertTrue(NativeMessaging.uuid(registration.getString("clientId")));
    assertEquals(registration.getString("clientId"), new JSONObject(page.registration()).getString("clientId"));
    assertFalse(registration.getBoolean("registered"));
    page.registered();
    assertTrue(new JSONObject(page.registration()).getBoolean("registered"));
  }

  @Test public void visibleTaskAndLifecycle() {
    signedIn();
    page.visible(ACCOUNT, COMPANY, BOT, TASK, true);
    assertTrue("not focused", shows());
    controller.windowFocusChanged(true);
    assertFalse(shows());
    controller.pause();
    assertTrue("in the background", shows());
    controller.resume();
    // A close for another task, or a call with a non-canonical id, keeps the marker.
    page.visible(ACCOUNT, COMPANY, BOT, OTHER_TASK, false);
    page.visible(ACCOUNT, COMPANY, BOT, "1-2-3-4-5", true);
    assertFalse(shows());
    page.visible(ACCOUNT, COMPANY, BOT, TASK, false);
    assertTrue(shows());
    page.visible(ACCOUNT, COMPANY, BOT, TASK, true);
    page.clearVisible();
    assertTrue(shows());
  }

  @Test public void tapOnColdStartReachesThePageOnceLoaded() throws Exception {
    Intent tap = new Intent(app, MainActivity.class).setAction("bot-project").putExtra("projectId", PROJECT).putExtra("accountId", ACCOUNT);
    controller = Robolectric.buildActivity(MainActivity.class, tap).setup();
    activity = controller.get();
    assertNull(Page.sent(activity));
    Page.loaded(activity);
    String sent = Page.sent(activity);
    assertEquals(PROJECT, Page.received(activity, "bot-project").getString("projectId"));
    Page.loaded(activity);
    assertSame("handed over once", sent, Page.sent(activity));
  }
}
