// Stand-in for Health Connect, the device's system service that Robolectric lacks: a shadow of
// android.health.connect.HealthConnectManager that keeps the records of every app in memory, does the
// work the client asks for and, like the service, refuses a caller without the health permission.
package healthconnect;

import android.content.Context;
import android.content.pm.PackageManager;
import android.health.connect.AggregateRecordsRequest;
import android.health.connect.AggregateRecordsResponse;
import android.health.connect.AggregateResult;
import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.health.connect.InsertRecordsResponse;
import android.health.connect.ReadRecordsRequest;
import android.health.connect.ReadRecordsRequestUsingFilters;
import android.health.connect.ReadRecordsResponse;
import android.health.connect.RecordIdFilter;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.TimeRangeFilter;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.datatypes.AggregationType;
import android.health.connect.datatypes.InstantRecord;
import android.health.connect.datatypes.IntervalRecord;
import android.health.connect.datatypes.Metadata;
import android.health.connect.datatypes.Record;
import android.health.connect.datatypes.StepsRecord;
import android.health.connect.datatypes.TotalCaloriesBurnedRecord;
import android.health.connect.datatypes.units.Energy;
import android.os.Binder;
import android.os.OutcomeReceiver;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = HealthConnectManager.class, minSdk = 34, isInAndroidSdk = false)
public class ShadowHealthConnectManager {
  /** The stored records of every app. Robolectric does not reset a custom shadow: install empties it. */
  private static final List<Record> records = new ArrayList<>();
  @RealObject private HealthConnectManager realManager;

  /** Publishes the service on the device, with no records, as a newly set up Health Connect. */
  public static void install() {
    synchronized (records) {
      records.clear();
    }
    ShadowServiceManager.addBinderService(Context.HEALTHCONNECT_SERVICE, IHealthConnectService.class,
      IHealthConnectService.Stub.asInterface(new Binder()));
  }

  @Implementation
  protected void insertRecords(List<Record> inserts, Executor executor,
      OutcomeReceiver<InsertRecordsResponse, HealthConnectException> receiver) {
    answer(executor, receiver, caller -> {
      for (Record record : inserts) require(caller, "WRITE_", record.getClass());
      List<Record> stored = new ArrayList<>();
      for (Record record : inserts) {
        Metadata metadata = record.getMetadata();
        int index = indexOf(record.getClass(), caller, metadata.getClientRecordId());
        Record old = index < 0 ? null : records.get(index);
        // A record with a known client id replaces the stored one unless that one's version is higher.
        if (old != null && old.getMetadata().getClientRecordVersion() > metadata.getClientRecordVersion()) {
          stored.add(old);
          continue;
        }
        Record saved = record.toRecordInternal()
          .setUuid(old == null ? UUID.randomUUID().toString() : old.getMetadata().getId())
          .setPackageName(caller)
          .toExternalRecord();
        if (old == null) records.add(saved);
        else records.set(index, saved);
        stored.add(saved);
      }
      return new InsertRecordsResponse(stored);
    });
  }

  @Implementation
  protected <T extends Record> void readRecords(ReadRecordsRequest<T> request, Executor executor,
      OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException> receiver) {
    answer(executor, receiver, caller -> {
      // Only filter-based reads are handled here, and their data-origin set is ignored. The real
      // service also reads by record ids and returns records only from the listed origins.
      ReadRecordsRequestUsingFilters<T> filters = (ReadRecordsRequestUsingFilters<T>) request;
      require(caller, "READ_", request.getRecordType());
      Comparator<Record> order = Comparator.comparing(ShadowHealthConnectManager::time);
      // Results stop at the page size with no way to fetch the rest, whereas the real service
      // returns a token for the next page.
      List<T> found = within(request.getRecordType(), filters.getTimeRangeFilter()).stream()
        .sorted(filters.isAscending() ? order : order.reversed())
        .limit(filters.getPageSize())
        .map(request.getRecordType()::cast)
        .collect(Collectors.toList());
      // -1: no further page.
      return new ReadRecordsResponse<>(found, -1);
    });
  }

  @Implementation
  protected <T> void aggregate(AggregateRecordsRequest<T> request, Executor executor,
      OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException> receiver) {
    answer(executor, receiver, caller -> {
      Map<Integer, AggregateResult<?>> results = new HashMap<>();
      for (AggregationType<T> type : request.getAggregationTypes()) {
        // Only total steps and total energy burned are aggregated here; the real service supports
        // more aggregation types, such as weight averages.
        boolean steps = type.equals(StepsRecord.STEPS_COUNT_TOTAL);
        if (!steps && !type.equals(TotalCaloriesBurnedRecord.ENERGY_TOTAL)) {
          throw new HealthConnectException(HealthConnectException.ERROR_UNSUPPORTED_OPERATION,
            "Unsupported aggregation " + type.getAggregationTypeIdentifier());
        }
        Class<? extends Record> recordType = steps ? StepsRecord.class : TotalCaloriesBurnedRecord.class;
        require(caller, "READ_", recordType);
        List<Record> found = within(recordType, request.getTimeRangeFilter());
        // Without data the result holds no value for the type.
        if (found.isEmpty()) continue;
        Object total = steps
          ? (Object) found.stream().mapToLong(r -> ((StepsRecord) r).getCount()).sum()
          : Energy.fromCalories(found.stream()
            .mapToDouble(r -> ((TotalCaloriesBurnedRecord) r).getEnergy().getInCalories()).sum());
        results.put(type.getAggregationTypeIdentifier(), new AggregateResult<>(total).setDataOrigins(
          found.stream().map(r -> r.getMetadata().getDataOrigin().getPackageName()).distinct()
            .collect(Collectors.toList())));
      }
      return new AggregateRecordsResponse<>(results);
    });
  }

  @Implementation
  protected void deleteRecords(List<RecordIdFilter> ids, Executor executor,
      OutcomeReceiver<Void, HealthConnectException> receiver) {
    answer(executor, receiver, caller -> {
      for (RecordIdFilter id : ids) require(caller, "WRITE_", id.getRecordType());
      // An app deletes only its own records.
      records.removeIf(record -> ids.stream().anyMatch(id -> id.getRecordType() == record.getClass()
        && caller.equals(record.getMetadata().getDataOrigin().getPackageName())
        && (id.getId() != null
          ? id.getId().equals(record.getMetadata().getId())
          : id.getClientRecordId().equals(record.getMetadata().getClientRecordId()))));
      return null;
    });
  }

  private Context context() {
    return ReflectionHelpers.getField(realManager, "mContext");
  }

  /** Runs one call for the calling package and hands its outcome to the receiver on the executor. */
  private <R> void answer(Executor executor, OutcomeReceiver<R, HealthConnectException> receiver,
      Function<String, R> work) {
    R result;
    try {
      synchronized (records) {
        result = work.apply(context().getPackageName());
      }
    } catch (HealthConnectException e) {
      executor.execute(() -> receiver.onError(e));
      return;
    }
    executor.execute(() -> receiver.onResult(result));
  }

  /** The health permission of a record type: StepsRecord and READ_ give READ_STEPS. */
  private void require(String caller, String access, Class<? extends Record> recordType) {
    String permission = "android.permission.health." + access + recordType.getSimpleName()
      .replace("Record", "").replaceAll("(?<=.)(?=[A-Z])", "_").toUpperCase();
    if (context().getPackageManager().checkPermission(permission, caller)
        != PackageManager.PERMISSION_GRANTED) {
      throw new HealthConnectException(HealthConnectException.ERROR_SECURITY,
        caller + " lacks " + permission);
    }
  }

  private static int indexOf(Class<?> recordType, String caller, String clientRecordId) {
    for (int i = 0; clientRecordId != null && i < records.size(); i++) {
      Metadata metadata = records.get(i).getMetadata();
      if (records.get(i).getClass() == recordType && clientRecordId.equals(metadata.getClientRecordId())
          && caller.equals(metadata.getDataOrigin().getPackageName())) {
        return i;
      }
    }
    return -1;
  }

  /** The records of a type whose time, or start time, lies in [start, end) of the filter. */
  private static List<Record> within(Class<? extends Record> recordType, TimeRangeFilter filter) {
    // Only instant time ranges work here: a LocalTimeRangeFilter fails this cast, while the real
    // service accepts both kinds.
    TimeInstantRangeFilter range = (TimeInstantRangeFilter) filter;
    return records.stream().filter(record -> record.getClass() == recordType
        && !time(record).isBefore(range.getStartTime()) && time(record).isBefore(range.getEndTime()))
      .collect(Collectors.toList());
  }

  private static Instant time(Record record) {
    return record instanceof InstantRecord
      ? ((InstantRecord) record).getTime()
      : ((IntervalRecord) record).getStartTime();
  }
}
