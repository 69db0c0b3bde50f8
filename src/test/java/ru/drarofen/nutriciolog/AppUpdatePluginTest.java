/*
 * Tests the NutritionAppUpdate plugin against a local HTTPS update site. UpdateSite serves a
 * temporary folder, and each check writes or deletes android-release.json there before calling
 * checkUpdate through Page. The plugin compares the release metadata with the installed version
 * code 1 and the device SDK. After a check that finds a newer release, openUpdate starts a
 * browsable VIEW intent for the APK URL. After a check that finds nothing newer, openUpdate is
 * refused. Each test gets a new temporary folder, server and page, so metadata published in one
 * test never reaches the next.
 */
package ru.drarofen.nutriciolog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpsServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import updatesite.UpdateSite;

@RunWith(RobolectricTestRunner.class)
public class AppUpdatePluginTest {
  /**
   * The download URL carried by the release metadata; openUpdate must hand exactly this string to
   * the browser intent.
   */
  private static final String APK =
    "https://nutrition-updates.example/downloads/nutriciolog-1.1.0.apk";
  /**
   * The single message expected for each of the three rejected-metadata cases below, whatever the
   * cause.
   */
  private static final String FAILED =
    "Не удалось проверить обновления. Проверьте интернет и попробуйте ещё раз.";
  private Path site;
  private HttpsServer server;
  private Page page;

  @Before
  public void setUp() throws Exception {
    site = Files.createTempDirectory("update-site");
    // The server presents the certificate from target/update-site.p12, unlocked with changeit; the
    // newer-release test can only pass if the plugin's HTTPS request reaches this server.
    server = UpdateSite.start(site, Paths.get("target/update-site.p12"), "changeit");
    page = new Page(Page.launcher());
  }

  @After
  public void tearDown() {
    // stop(0) closes the server at once, without a grace period for open exchanges.
    server.stop(0);
  }

  /** Publishes release metadata on the update site (none when null), then checks for an update. */
  private JSONObject check(JSONObject release) throws Exception {
    Path file = site.resolve("android-release.json");
    // Deleting the file leaves the site with no metadata, which is the missing case in
    // invalidOversizedOrMissingMetadataRejects.
    if (release == null) Files.deleteIfExists(file);
    else Files.write(file, release.toString().getBytes(StandardCharsets.UTF_8));
    return page.call("NutritionAppUpdate", "checkUpdate");
  }

  /**
   * Builds metadata that otherwise passes the checks: the app's own appId, minSdkVersion 26 and
   * the APK URL. Only versionCode varies: against the installed code 1, a value of 2 is newer and
   * 1 is equal.
   */
  private static JSONObject release(long versionCode) throws Exception {
    return new JSONObject().put("appId", "ru.drarofen.nutriciolog").put("version", "1.1.0")
      .put("versionCode", versionCode).put("minSdkVersion", 26).put("url", APK);
  }

  /**
   * Asserts that the call failed and returns the message of its error object.
   */
  private static String error(JSONObject reply) throws Exception {
    assertFalse(reply.getBoolean("success"));
    return reply.getJSONObject("error").getString("message");
  }

  @Test
  public void getVersionGivesTheInstalledVersion() throws Exception {
    JSONObject data = page.call("NutritionAppUpdate", "getVersion").getJSONObject("data");
    assertEquals("1.0.0", data.getString("currentVersion"));
    assertEquals(1, data.getLong("currentCode"));
  }

  @Test
  public void newerReleaseIsAvailableAndOpensItsApkInTheBrowser() throws Exception {
    JSONObject data = check(release(2)).getJSONObject("data");
    assertTrue(data.getBoolean("available"));
    assertFalse(data.getBoolean("requiresNewerAndroid"));
    assertEquals("1.1.0", data.getString("version"));
    assertEquals(2, data.getLong("versionCode"));

    // openUpdate acts on the release found by the preceding check; the shadow activity records the
    // intent it starts instead of launching anything.
    assertTrue(page.call("NutritionAppUpdate", "openUpdate").getBoolean("success"));
    Intent browser = shadowOf(page.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
    assertEquals(APK, browser.getDataString());
  }

  @Test
  public void resumeEventReachesTheListener() throws Exception {
    String listener = page.post("NutritionAppUpdate", "addListener",
      new JSONObject().put("eventName", "resume"));
    // Pausing and then resuming the activity fires the resume event, and that event is the reply
    // to the addListener callback id.
    page.controller.pause().resume();
    assertTrue(page.reply(listener).getBoolean("success"));
  }

  @Test
  public void equalOrIncompatibleReleaseIsNotAvailable() throws Exception {
    // versionCode 1 equals the installed code, so no update is available, and openUpdate then
    // refuses with the message asking to check for an update first.
    assertFalse(check(release(1)).getJSONObject("data").getBoolean("available"));
    assertEquals("Сначала проверьте наличие обновления.",
      error(page.call("NutritionAppUpdate", "openUpdate")));

    // minSdkVersion 99 is above the SDK the tests run on, so even a newer code is reported
    // unavailable, with requiresNewerAndroid set instead.
    JSONObject data = check(release(2).put("minSdkVersion", 99)).getJSONObject("data");
    assertFalse(data.getBoolean("available"));
    assertTrue(data.getBoolean("requiresNewerAndroid"));
  }

  @Test
  public void invalidOversizedOrMissingMetadataRejects() throws Exception {
    // A foreign appId is rejected even though every other field is valid.
    assertEquals(FAILED, error(check(release(2).put("appId", "com.example.other"))));
    // 16 KiB of notes makes the file oversized, so it is rejected even though its fields are
    // valid.
    assertEquals(FAILED, error(check(release(2).put("notes", "x".repeat(16 * 1024)))));
    assertEquals(FAILED, error(check(null)));
  }
}
