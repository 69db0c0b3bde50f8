/*
 * Tests the NutritionHealth plugin through Page against ShadowHealthConnectManager, which Page
 * installs empty, so each test starts with no records. grant sets permissions directly in the
 * package manager, and the shadow checks permissions per calling package. This lets otherApp write
 * steps, weight and energy as a second package and read back this app's nutrition records. Calls
 * that open a permission screen are posted rather than called: the test waits for the request with
 * permissionRequest, answers it through onRequestPermissionsResult, and only then reads the reply.
 * Dates are built in the system zone, because the start of today decides which steps and energy
 * count.
 */
package ru.drarofen.nutriciolog;

import static java.time.temporal.ChronoUnit.DAYS;
import static java.time.temporal.ChronoUnit.HOURS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;

import androidx.health.connect.client.HealthConnectClient;
import androidx.health.connect.client.records.MealType;
import androidx.health.connect.client.records.NutritionRecord;
import androidx.health.connect.client.records.StepsRecord;
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord;
import androidx.health.connect.client.records.WeightRecord;
import androidx.health.connect.client.records.metadata.Metadata;
import androidx.health.connect.client.request.ReadRecordsRequest;
import androidx.health.connect.client.response.ReadRecordsResponse;
import androidx.health.connect.client.time.TimeRangeFilter;
import androidx.health.connect.client.units.Energy;
import androidx.health.connect.client.units.Mass;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.JvmClassMappingKt;
import kotlinx.coroutines.BuildersKt;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class HealthConnectPluginTest {
  private static final String HEALTH = "android.permission.health.";
  /**
   * The three read permissions connect asks for when called without options; nutrition is
   * requested separately and only as a write permission.
   */
  private static final String[] READS =
    {HEALTH + "READ_WEIGHT", HEALTH + "READ_STEPS", HEALTH + "READ_TOTAL_CALORIES_BURNED"};
  /**
   * A client record version in epoch milliseconds; the write test adds one to it so that the
   * second write replaces the first.
   */
  private static final long VERSION = 1_765_000_000_000L;
  private final ZoneId zone = ZoneId.systemDefault();
  /**
   * Midnight of the current day in the system zone. Records at this instant count as today;
   * records one hour earlier fall on yesterday.
   */
  private final Instant today = LocalDate.now(zone).atStartOfDay(zone).toInstant();
  private Page page;
  private Context context;

  @Before
  public void setUp() {
    page = new Page(Page.launcher());
    context = page.activity;
  }

  /**
   * Grants each permission to this app in Robolectric's package manager, which is where the
   * shadow's permission check looks.
   */
  private void grant(String... permissions) {
    for (String permission : permissions) {
      context.getPackageManager().grantRuntimePermission(context.getPackageName(), permission,
        Process.myUserHandle());
    }
  }

  /** Another app on the device, which uses Health Connect through its own client. */
  private HealthConnectClient otherApp() throws Exception {
    PackageInfo tracker = new PackageInfo();
    tracker.packageName = "com.example.tracker";
    tracker.requestedPermissions = new String[] {HEALTH + "WRITE_STEPS", HEALTH + "WRITE_WEIGHT",
      HEALTH + "WRITE_TOTAL_CALORIES_BURNED", HEALTH + "READ_NUTRITION"};
    // One flag per entry of requestedPermissions, four in all, each set to granted by the fill
    // below.
    tracker.requestedPermissionsFlags = new int[4];
    Arrays.fill(tracker.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
    shadowOf(context.getPackageManager()).installPackage(tracker);
    // The client runs on a context of the tracker's package, so the shadow treats
    // com.example.tracker as the caller and stores its records under that origin.
    return HealthConnectClient.getOrCreate(context.createPackageContext(tracker.packageName, 0));
  }

  private List<NutritionRecord> nutritionRecords() throws Exception {
    HealthConnectClient client = otherApp();
    // Asks for every NutritionRecord from the epoch on, oldest first, up to 1000 records. The
    // empty set means no data-origin filter, and null means the first page.
    ReadRecordsRequest<NutritionRecord> all = new ReadRecordsRequest<>(
      JvmClassMappingKt.getKotlinClass(NutritionRecord.class), TimeRangeFilter.after(Instant.EPOCH),
      Set.of(), true, 1000, null);
    // runBlocking runs the suspend function readRecords from Java: the lambda receives the
    // continuation done and passes it on.
    return BuildersKt.<ReadRecordsResponse<NutritionRecord>>runBlocking(EmptyCoroutineContext.INSTANCE,
      (scope, done) -> client.readRecords(all, done)).getRecords();
  }

  /** Waits for a permission request after the previous one: what Health Connect's contract becomes. */
  private ShadowActivity.PermissionsRequest permissionRequest(ShadowActivity.PermissionsRequest previous)
      throws Exception {
    // Up to 5000 rounds of idling the main looper, with a 2 ms sleep after each, so the wait lasts
    // at least ten seconds before failing.
    for (int i = 0; i < 5000; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      ShadowActivity.PermissionsRequest request = shadowOf(page.activity).getLastRequestedPermission();
      // The identity check against previous skips the request an earlier connect already made,
      // since getLastRequestedPermission keeps returning the latest one.
      if (request != null && request != previous) return request;
      Thread.sleep(2);
    }
    throw new AssertionError("no permission request");
  }

  /**
   * Asserts that the call failed and returns its error code, such as HEALTH_PERMISSIONS or
   * HEALTH_WRITE.
   */
  private static String code(JSONObject reply) throws Exception {
    assertFalse(reply.getBoolean("success"));
    return reply.getJSONObject("error").getString("code");
  }

  @Test
  public void unavailableHealthConnectReportsItAtOnce() throws Exception {
    // With the service marked missing, the read permissions granted next must not matter:
    // getStatus and connect both answer at once with every flag false, and no permission screen
    // appears.
    ShadowServiceManager.setServiceAvailability(Context.HEALTHCONNECT_SERVICE, false);
    grant(READS);
    for (String method : new String[] {"getStatus", "connect"}) {
      JSONObject status = page.call("NutritionHealth", method).getJSONObject("data");
      assertEquals("unavailable", status.getString("availability"));
      for (String flag : new String[] {"weightGranted", "stepsGranted", "nutritionGranted", "energyGranted"}) {
        assertFalse(flag, status.getBoolean(flag));
      }
    }
    assertNull(shadowOf(page.activity).getLastRequestedPermission());
  }

  @Test
  public void getStatusGivesTheGrantedPermissions() throws Exception {
    // WRITE_NUTRITION alone is enough to set nutritionGranted; no permission to read nutrition is
    // involved.
    grant(HEALTH + "READ_WEIGHT", HEALTH + "WRITE_NUTRITION");
    JSONObject status = page.call("NutritionHealth", "getStatus").getJSONObject("data");
    assertEquals("available", status.getString("availability"));
    assertTrue(status.getBoolean("weightGranted"));
    assertTrue(status.getBoolean("nutritionGranted"));
    assertFalse(status.getBoolean("stepsGranted"));
    assertFalse(status.getBoolean("energyGranted"));
  }

  @Test
  public void connectRequestsReadsOrNutritionAndReportsTheAnswer() throws Exception {
    // Posted rather than called, because connect replies only after the permission screen is
    // answered.
    String call = page.post("NutritionHealth", "connect", new JSONObject());
    ShadowActivity.PermissionsRequest request = permissionRequest(null);
    assertEquals(Set.of(READS), Set.of(request.requestedPermissions));
    // The person grants them on the permission screen.
    grant(request.requestedPermissions);
    // A new int array holds zeros, and PERMISSION_GRANTED is 0, so this result reports every
    // requested permission as granted.
    int[] granted = new int[request.requestedPermissions.length];
    page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
    // The reply reflects the permissions set by grant: all three reads are on, and nutrition stays
    // off because it was not requested.
    JSONObject status = page.reply(call).getJSONObject("data");
    assertTrue(status.getBoolean("weightGranted") && status.getBoolean("stepsGranted")
      && status.getBoolean("energyGranted"));
    assertFalse(status.getBoolean("nutritionGranted"));

    // With nutrition set to true, connect asks only for WRITE_NUTRITION; the test checks the
    // request and never waits for this call's reply.
    page.post("NutritionHealth", "connect", new JSONObject().put("nutrition", true));
    // Passing the first request makes permissionRequest wait for a newer one.
    assertEquals(List.of(HEALTH + "WRITE_NUTRITION"),
      List.of(permissionRequest(request).requestedPermissions));
  }

  @Test
  public void readSummaryGivesTodayAndTheNewestWeightFromAnotherApp() throws Exception {
    Instant now = Instant.now();
    // One hour before the start of today, so these 9000 steps fall on yesterday and must not be
    // counted.
    Instant yesterday = today.minus(1, HOURS);
    Metadata entry = Metadata.manualEntry();
    // The tracker inserts the records, so the summary has to read data written by another app.
    HealthConnectClient tracker = otherApp();
    // Weights from 1, 10 and 40 days back: the summary must pick the newest one, 70.5 kg, not 72
    // or 68.
    BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, done) -> tracker.insertRecords(List.of(
      new StepsRecord(today, null, today.plusSeconds(60), null, 1200, entry),
      new StepsRecord(yesterday, null, yesterday.plusSeconds(60), null, 9000, entry),
      new WeightRecord(now.minus(1, DAYS), null, Mass.kilograms(70.5), entry),
      new WeightRecord(now.minus(10, DAYS), null, Mass.kilograms(72), entry),
      new WeightRecord(now.minus(40, DAYS), null, Mass.kilograms(68), entry),
      new TotalCaloriesBurnedRecord(today, null, today.plusSeconds(60), null, Energy.kilocalories(450),
        entry)), done));

    JSONObject summary = page.call("NutritionHealth", "readSummary").getJSONObject("data");
    // Before any read permission is granted, every flag is false and the values are left out
    // rather than reported as zero.
    assertFalse(summary.getBoolean("weightGranted") || summary.getBoolean("stepsGranted")
      || summary.getBoolean("energyGranted"));
    assertFalse(summary.has("steps") || summary.has("weight") || summary.has("burnedCalories"));

    grant(READS);
    summary = page.call("NutritionHealth", "readSummary").getJSONObject("data");
    String date = LocalDate.now(zone).toString();
    // Only today's 1200 steps count; yesterday's 9000 fall outside the day.
    assertEquals(1200, summary.getLong("steps"));
    assertEquals(70.5, summary.getDouble("weight"), 1e-9);
    // weightDate is the local date of the newest weight, one day before now in the system zone.
    assertEquals(now.minus(1, DAYS).atZone(zone).toLocalDate().toString(),
      summary.getString("weightDate"));
    // Energy is compared with a tolerance because it is a double that passes through unit
    // conversions.
    assertEquals(450, summary.getDouble("burnedCalories"), 1e-6);
    assertEquals(date, summary.getString("stepsDate"));
    assertEquals(date, summary.getString("energyDate"));
  }

  /** Writes the meal; its version is a time in milliseconds, a value PluginCall.getLong reads. */
  private JSONObject write(long version, double calories, String date) throws Exception {
    // The meal type Обед is expected to be stored as MEAL_TYPE_LUNCH.
    JSONObject entry = new JSONObject().put("date", date).put("mealType", "Обед").put("title", "Суп")
      .put("calories", calories).put("protein", 12).put("fat", 8).put("carbs", 40);
    // owner and id name the meal. The update and the delete in the test reuse the same pair, so
    // all three act on one record.
    return page.call("NutritionHealth", "writeNutrition", new JSONObject().put("owner", "user-1")
      .put("id", "meal-1").put("version", version).put("entry", entry));
  }

  @Test
  public void writeNutritionInsertsUpdatesAndDeletesOneRecord() throws Exception {
    grant(HEALTH + "WRITE_NUTRITION");
    // Yesterday's date: a past day is accepted, while the rejection test shows that a future day
    // is not.
    String date = LocalDate.now(zone).minusDays(1).toString();
    assertTrue(write(VERSION, 350, date).getBoolean("success"));
    // Read back as the tracker, which holds READ_NUTRITION; this app was granted only the write
    // permission.
    NutritionRecord record = nutritionRecords().get(0);
    assertEquals(MealType.MEAL_TYPE_LUNCH, record.getMealType());
    assertEquals(350, record.getEnergy().getKilocalories(), 1e-6);
    assertEquals(12, record.getProtein().getGrams(), 1e-9);
    assertEquals(8, record.getTotalFat().getGrams(), 1e-9);
    assertEquals(40, record.getTotalCarbohydrate().getGrams(), 1e-9);
    assertEquals("Суп", record.getName());
    assertEquals(date, record.getStartTime().atZone(zone).toLocalDate().toString());

    // A higher version with the same owner and id replaces the stored record instead of adding a
    // second one, so one record remains, now at 400 kcal.
    assertTrue(write(VERSION + 1, 400, date).getBoolean("success"));
    List<NutritionRecord> records = nutritionRecords();
    assertEquals(1, records.size());
    assertEquals(400, records.get(0).getEnergy().getKilocalories(), 1e-6);

    // A delete carries only owner, id and deleted set to true, with no entry or version.
    assertTrue(page.call("NutritionHealth", "writeNutrition", new JSONObject().put("owner", "user-1")
      .put("id", "meal-1").put("deleted", true)).getBoolean("success"));
    assertTrue(nutritionRecords().isEmpty());
  }

  @Test
  public void writeNutritionRejectsBadInputAndAMissingPermission() throws Exception {
    // Without WRITE_NUTRITION the call fails with HEALTH_PERMISSIONS.
    assertEquals("HEALTH_PERMISSIONS", code(write(VERSION, 350, LocalDate.now(zone).toString())));
    grant(HEALTH + "WRITE_NUTRITION");
    // With the permission granted, a future date and negative calories each give HEALTH_WRITE, and
    // neither leaves a record in the store.
    assertEquals("HEALTH_WRITE", code(write(VERSION, 350, LocalDate.now(zone).plusDays(1).toString())));
    assertEquals("HEALTH_WRITE", code(write(VERSION, -5, LocalDate.now(zone).toString())));
    assertTrue(nutritionRecords().isEmpty());
  }

  @Test
  public void openSettingsOpensHealthConnectSettings() throws Exception {
    assertTrue(page.call("NutritionHealth", "openSettings").getBoolean("success"));
    assertEquals("android.health.connect.action.HEALTH_HOME_SETTINGS",
      shadowOf(page.activity).getNextStartedActivity().getAction());
  }
}
