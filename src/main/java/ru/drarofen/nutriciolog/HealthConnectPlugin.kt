/*
 * Exposes Health Connect to the Capacitor web layer as the NutritionHealth plugin. It reports
 * availability and granted permissions, asks for permissions, reads today's steps and burned
 * energy plus the latest weight, and writes or deletes one nutrition record per meal. Async work
 * runs in coroutines on one main-thread scope, and every Health Connect call is capped by a
 * 20-second timeout. Permission requests go connect, then the system permission screen, then
 * permissionsResult, then resolveStatus, so getStatus and both steps of the permission flow answer
 * with the same status object. Failures become rejections with a Russian message and a code such
 * as HEALTH_PERMISSIONS or HEALTH_READ.
 */
package ru.drarofen.nutriciolog

import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.result.ActivityResult
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.MealType
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Mass
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

@CapacitorPlugin(name = "NutritionHealth")
class HealthConnectPlugin : Plugin() {
    /**
     * The SupervisorJob keeps one failing call from cancelling the others; handleOnDestroy cancels
     * the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Read set requested by connect by default; nutrition write access is asked for in a separate
     * request.
     */
    private val permissions = setOf(
        HealthPermission.getReadPermission(WeightRecord::class),
        HealthPermission.getReadPermission(StepsRecord::class),
        HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class),
    )
    private val permissionContract = PermissionController.createRequestPermissionResultContract()

    /**
     * Devices below API 28 are reported as unavailable without querying the SDK.
     */
    private fun sdkStatus(): Int = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
        HealthConnectClient.SDK_UNAVAILABLE
    } else {
        HealthConnectClient.getSdkStatus(context)
    }

    /**
     * Every status other than available or provider-update-required, SDK_UNAVAILABLE included,
     * maps to "unavailable".
     */
    private fun availability(status: Int): String = when (status) {
        HealthConnectClient.SDK_AVAILABLE -> "available"
        HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> "install_required"
        else -> "unavailable"
    }

    /**
     * Permissions are only queried when the SDK is available; otherwise the empty set makes all
     * four flags false. nutritionGranted checks the write permission, while the other three check
     * read permissions. A timeout or any other exception rejects with HEALTH_UNAVAILABLE.
     */
    private fun resolveStatus(call: PluginCall) = scope.launch {
        try {
            val status = sdkStatus()
            val granted = if (status == HealthConnectClient.SDK_AVAILABLE) {
                withTimeout(20_000) {
                    HealthConnectClient.getOrCreate(context).permissionController.getGrantedPermissions()
                }
            } else {
                emptySet()
            }
            val result = JSObject()
            result.put("availability", availability(status))
            result.put("weightGranted", granted.contains(HealthPermission.getReadPermission(WeightRecord::class)))
            result.put("stepsGranted", granted.contains(HealthPermission.getReadPermission(StepsRecord::class)))
            result.put("nutritionGranted", granted.contains(HealthPermission.getWritePermission(NutritionRecord::class)))
            result.put("energyGranted", granted.contains(HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class)))
            call.resolve(result)
        } catch (_: Exception) {
            call.reject("Не удалось проверить доступ к Health Connect.", "HEALTH_UNAVAILABLE")
        }
    }

    @PluginMethod
    fun getStatus(call: PluginCall) {
        resolveStatus(call)
    }

    @PluginMethod
    fun connect(call: PluginCall) {
        // When Health Connect can't be used, the permission screen is skipped and the caller just
        // gets the status, which tells it why.
        if (sdkStatus() != HealthConnectClient.SDK_AVAILABLE) {
            resolveStatus(call)
            return
        }
        activity.runOnUiThread {
            // getBoolean may yield null, and comparing with true treats that as false, so only an
            // explicit true requests nutrition write access instead of the three reads.
            val requested = if (call.getBoolean("nutrition", false) == true) {
                setOf(HealthPermission.getWritePermission(NutritionRecord::class))
            } else {
                permissions
            }
            try {
                // The callback name sends the activity result to permissionsResult below, and the
                // pending call is handed back there.
                startActivityForResult(call, permissionContract.createIntent(context, requested), "permissionsResult")
            } catch (_: Exception) {
                call.reject("Не удалось открыть разрешения Health Connect.", "HEALTH_PERMISSIONS")
            }
        }
    }

    @ActivityCallback
    fun permissionsResult(call: PluginCall?, result: ActivityResult) {
        if (call != null) resolveStatus(call)
    }

    @PluginMethod
    fun readSummary(call: PluginCall) = scope.launch {
        try {
            if (sdkStatus() != HealthConnectClient.SDK_AVAILABLE) {
                call.reject("Health Connect недоступен.", "HEALTH_UNAVAILABLE")
                return@launch
            }
            val client = HealthConnectClient.getOrCreate(context)
            val granted = withTimeout(20_000) {
                client.permissionController.getGrantedPermissions()
            }
            val weightGranted = granted.contains(HealthPermission.getReadPermission(WeightRecord::class))
            val stepsGranted = granted.contains(HealthPermission.getReadPermission(StepsRecord::class))
            val energyGranted = granted.contains(HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class))
            // One shared end instant makes the steps, weight and energy windows all stop at the
            // same moment.
            val end = Instant.now()
            val zone = ZoneId.systemDefault()
            val result = JSObject()
            result.put("weightGranted", weightGranted)
            result.put("stepsGranted", stepsGranted)
            result.put("energyGranted", energyGranted)
            // Both dates are the local day that the step and energy totals cover, which runs from
            // local midnight to end.
            result.put("energyDate", LocalDate.now(zone).toString())
            result.put("stepsDate", LocalDate.now(zone).toString())

            if (stepsGranted) {
                val steps = withTimeout(20_000) {
                    client.aggregate(
                        AggregateRequest(
                            setOf(StepsRecord.COUNT_TOTAL),
                            TimeRangeFilter.between(LocalDate.now(zone).atStartOfDay(zone).toInstant(), end),
                        ),
                    )
                }
                // The aggregate has no value when no steps are recorded, and that case is reported
                // as 0.
                result.put("steps", steps[StepsRecord.COUNT_TOTAL] ?: 0L)
            }

            if (weightGranted) {
                // Newest weight record within the last 30 days
                val weight = withTimeout(20_000) {
                    client.readRecords(
                        ReadRecordsRequest(
                            WeightRecord::class,
                            TimeRangeFilter.between(end.minus(30, ChronoUnit.DAYS), end),
                            ascendingOrder = false,
                            pageSize = 1,
                        ),
                    )
                }.records.firstOrNull()
                if (weight != null) {
                    result.put("weight", weight.weight.inKilograms)
                    // The record's own offset is used when present, otherwise the device zone; for
                    // example, 23:30 UTC stored with offset +03:00 is reported as the following
                    // day.
                    result.put("weightDate", weight.time.atZone(weight.zoneOffset ?: zone).toLocalDate().toString())
                }
            }

            if (energyGranted) {
                val energy = withTimeout(20_000) {
                    client.aggregate(
                        AggregateRequest(
                            setOf(TotalCaloriesBurnedRecord.ENERGY_TOTAL),
                            TimeRangeFilter.between(LocalDate.now(zone).atStartOfDay(zone).toInstant(), end),
                        ),
                    )
                }[TotalCaloriesBurnedRecord.ENERGY_TOTAL]
                // Unlike steps, burned energy is omitted rather than zeroed when the aggregate has
                // no value.
                if (energy != null) result.put("burnedCalories", energy.inKilocalories)
            }
            call.resolve(result)
        } catch (_: SecurityException) {
            // A SecurityException here means access was revoked between the permission check and
            // the read.
            call.reject("Доступ отозван. Проверьте разрешения Health Connect.", "HEALTH_PERMISSIONS")
        } catch (_: Exception) {
            call.reject("Не удалось прочитать Health Connect. Повторите попытку.", "HEALTH_READ")
        }
    }

    @PluginMethod
    fun writeNutrition(call: PluginCall) = scope.launch {
        try {
            require(sdkStatus() == HealthConnectClient.SDK_AVAILABLE)
            val client = HealthConnectClient.getOrCreate(context)
            val granted = withTimeout(20_000) { client.permissionController.getGrantedPermissions() }
            if (!granted.contains(HealthPermission.getWritePermission(NutritionRecord::class))) {
                call.reject("Разрешите запись питания в Health Connect.", "HEALTH_PERMISSIONS")
                return@launch
            }

            val owner = requireNotNull(call.getString("owner"))
            val id = requireNotNull(call.getString("id"))
            // Both owner and id must hold 1 to 200 characters.
            require(owner.isNotEmpty() && id.isNotEmpty() && owner.length <= 200 && id.length <= 200)
            // Stable client record id derived from the owner and the meal id
            val digest = MessageDigest.getInstance("SHA-256")
                .digest("${owner.length}:$owner:$id".toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
            // The id is "meal:" followed by the 64 hex characters of the SHA-256 digest, so the
            // same owner and id always give the same id.
            val clientId = "meal:$digest"

            if (call.getBoolean("deleted", false) == true) {
                withTimeout(20_000) {
                    // Deletion goes by client record id alone, so the entry payload is not needed.
                    client.deleteRecords(NutritionRecord::class, emptyList(), listOf(clientId))
                }
                call.resolve()
                return@launch
            }

            val entry = requireNotNull(call.getObject("entry"))
            // The date must be ISO yyyy-MM-dd; a missing or malformed value throws and the call
            // ends as HEALTH_WRITE.
            val date = LocalDate.parse(entry.getString("date"))
            val zone = ZoneId.systemDefault()
            // Meals dated after today's local date are refused.
            require(!date.isAfter(LocalDate.now(zone)))
            val mealType = when (entry.optString("mealType")) {
                "Завтрак" -> MealType.MEAL_TYPE_BREAKFAST
                "Обед" -> MealType.MEAL_TYPE_LUNCH
                "Ужин" -> MealType.MEAL_TYPE_DINNER
                "Перекус" -> MealType.MEAL_TYPE_SNACK
                else -> MealType.MEAL_TYPE_UNKNOWN
            }
            val start = date.atStartOfDay(zone).toInstant()
            // The record covers the first second of the chosen local day, so every meal on a date
            // starts at 00:00:00. For today it is cut off at now, and the require below rejects
            // the zero-length case where now is exactly local midnight.
            val end = minOf(start.plusSeconds(1), Instant.now())
            require(end.isAfter(start))
            // Health Connect pairs this version with the client record id to decide whether an
            // insert replaces the stored record, so it must be positive.
            val version = requireNotNull(call.getLong("version"))
            require(version > 0)

            // getDouble throws when the key is missing or not numeric. The require rejects NaN,
            // infinities and values outside 0 to 100000 inclusive.
            fun amount(name: String): Double {
                val value = entry.getDouble(name)
                require(value.isFinite() && value in 0.0..100_000.0)
                return value
            }

            val record = NutritionRecord(
                startTime = start,
                startZoneOffset = zone.rules.getOffset(start),
                endTime = end,
                endZoneOffset = zone.rules.getOffset(end),
                metadata = Metadata.manualEntry(
                    clientRecordId = clientId,
                    clientRecordVersion = version,
                    device = Device(type = Device.TYPE_PHONE, manufacturer = Build.MANUFACTURER, model = Build.MODEL),
                ),
                name = entry.optString("title").take(200),
                energy = Energy.kilocalories(amount("calories")),
                protein = Mass.grams(amount("protein")),
                totalFat = Mass.grams(amount("fat")),
                totalCarbohydrate = Mass.grams(amount("carbs")),
                mealType = mealType,
            )
            // One insert call carries the record, and it uses the client id built above.
            withTimeout(20_000) { client.insertRecords(listOf(record)) }
            call.resolve()
        } catch (_: SecurityException) {
            call.reject("Доступ к записи питания отозван.", "HEALTH_PERMISSIONS")
        } catch (_: Exception) {
            call.reject("Не удалось передать питание в Health Connect.", "HEALTH_WRITE")
        }
    }

    @PluginMethod
    fun openSettings(call: PluginCall) {
        activity.runOnUiThread {
            try {
                val intent = if (sdkStatus() == HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED) {
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.healthdata"))
                } else {
                    Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS)
                }
                activity.startActivity(intent)
                call.resolve()
            } catch (_: Exception) {
                call.reject("Откройте Health Connect в настройках телефона.", "HEALTH_SETTINGS")
            }
        }
    }

    override fun handleOnDestroy() {
        // Cancelling the scope stops any coroutines still running before the base plugin cleans
        // up.
        scope.cancel()
        super.handleOnDestroy()
    }
}
