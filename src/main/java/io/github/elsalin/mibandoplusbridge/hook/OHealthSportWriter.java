/*
 * Copies sport sessions from the bridge's own health queue into the host health database as
 * OneTimeSport rows, which it reaches only through reflection on the host class loader. write
 * pages session and GPS track history from HealthQueueProvider, pairs each session with the
 * overlapping track of highest value, and passes the pair to store. store builds the row, clears
 * earlier rows at the same start time, inserts the new row and reads it back to confirm it. A
 * private SharedPreferences file keeps a marker per session so unchanged sessions are skipped, and
 * a marker is written only after a confirmed read-back.
 */
package io.github.elsalin.mibandoplusbridge.hook;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import io.github.elsalin.mibandoplusbridge.data.HealthRecord;
import io.github.elsalin.mibandoplusbridge.hook.xposed.HookRuntime;
import io.github.elsalin.mibandoplusbridge.integration.HealthQueueProvider;
import io.github.elsalin.mibandoplusbridge.protocol.SportGpsParser;
import io.github.elsalin.mibandoplusbridge.protocol.SportReportParser;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds the reflected members so each lookup happens once per instance, and keeps no other state
 * between calls.
 */
final class OHealthSportWriter {
    /**
     * Table id passed to every host delete, insert and read call in store.
     */
    static final int TABLE = 1004;
    /**
     * history reads index 0 as the paging cursor and index 2 as the record JSON.
     */
    private static final String[] COLUMNS = {"recordId", "revision", "record"};
    private final OHealthHealthImportHook.HostContract host;
    private final Constructor<?> constructor;
    private final Method setAccount, setDevice, setType, setStart, setEnd, setMode, setZone, setDisplay, setSync,
            setMeta, setClient, setVersion, setData, getStart, getMode, getDevice;

    /**
     * Resolves the host class without running its static initializer and looks up every accessor
     * up front. A missing method therefore fails construction with ReflectiveOperationException
     * rather than failing partway through a write.
     */
    OHealthSportWriter(OHealthHealthImportHook.HostContract host) throws ReflectiveOperationException {
        this.host = host;
        Class<?> item = Class.forName("com.heytap.databaseengine.model.OneTimeSport", false, host.loader);
        constructor = item.getConstructor();
        setAccount = item.getMethod("setSsoid", String.class);
        setDevice = item.getMethod("setDeviceUniqueId", String.class);
        setType = item.getMethod("setDeviceType", String.class);
        setStart = item.getMethod("setStartTimestamp", long.class);
        setEnd = item.getMethod("setEndTimestamp", long.class);
        setMode = item.getMethod("setSportMode", int.class);
        setZone = item.getMethod("setTimezone", String.class);
        setDisplay = item.getMethod("setDisplay", int.class);
        setSync = item.getMethod("setSyncStatus", int.class);
        setMeta = item.getMethod("setMetaData", String.class);
        setClient = item.getMethod("setClientDataId", String.class);
        setVersion = item.getMethod("setVersion", int.class);
        setData = item.getMethod("setData", String.class);
        getStart = item.getMethod("getStartTimestamp");
        getMode = item.getMethod("getSportMode");
        getDevice = item.getMethod("getDeviceUniqueId");
    }

    /**
     * Returns quietly when there is no account or no registered device id. It throws when an
     * account exists but the host API is unavailable, which lets a caller tell not-ready apart
     * from nothing-to-do.
     */
    void write(Context context) throws Exception {
        String account = host.account();
        if (account == null || account.isBlank()) return;
        Object api = host.api();
        if (api == null) throw new IllegalStateException("SPORT_IMPORT_NOT_READY");
        Bundle snapshot = OHealthDeviceHook.registeredSnapshot();
        if (snapshot == null || snapshot.getString("deviceId", "").isBlank()) return;
        String device = snapshot.getString("deviceId"), health = OHealthDeviceHook.healthId(device);
        SharedPreferences memory = context.getSharedPreferences("oplusband-sport-import", Context.MODE_PRIVATE);
        // Tracks are loaded once and shared by every session's match call.
        List<HealthRecord> track = history(context, account, device, "sport_track");
        for (HealthRecord session : history(context, account, device, "sport_session")) {
            HealthRecord detail = match(session, track);
            String key = health + ":" + session.recordId;
            // The marker changes when the session revision or the matched track length changes, so
            // the session is imported again. For example, revision 3 with a 1200-character track
            // gives 3:1200:u6, and revision 3 with no track gives 3:0:u6.
            String marker = session.revision + ":" + (detail == null ? 0 : detail.track.length()) + ":u6";
            String seen = "";
            try {
                seen = memory.getString(key, "");
            } catch (ClassCastException ignored) {
                // A stored value of another type counts as not imported yet.
            }
            if (marker.equals(seen)) continue;
            try {
                if (store(api, account, device, health,
                        OHealthStepWriter.deviceCategory(snapshot.getString("modelId", "")), session, detail)) {
                    // A failed synchronous commit throws into the catch below, which leaves no
                    // marker, so the session is imported again on the next write.
                    if (!memory.edit().putString(key, marker).commit()) {
                        throw new IllegalStateException("SPORT_IMPORT_MEMORY_FAILED");
                    }
                } else {
                    // An unconfirmed insert leaves no marker, so the session is retried next time.
                    HookRuntime.log("OHEALTH_SPORT_UNCONFIRMED mode=" + session.value);
                }
            } catch (Exception exception) {
                // Failures are logged per session, and the loop moves on to the next session.
                HookRuntime.log("OHEALTH_SPORT_FAIL " + exception.getClass().getSimpleName());
            }
        }
    }

    /**
     * Overlap is strict, so a track that ends exactly at the session start or starts at its end is
     * excluded. The overlapping track with the largest value wins, a tie keeps the earlier track,
     * and the result is null when nothing overlaps.
     */
    private static HealthRecord match(HealthRecord session, List<HealthRecord> tracks) {
        HealthRecord best = null;
        for (HealthRecord track : tracks) {
            if (track.startMs >= session.endMs || track.endMs <= session.startMs) continue;
            if (best == null || track.value.intValue() > best.value.intValue()) best = track;
        }
        return best;
    }

    /**
     * Returns true only when the read-back after insertion finds a row with the health id, the
     * session start and the mode.
     */
    private boolean store(Object api, String account, String sourceDevice, String health, String category,
                          HealthRecord session, HealthRecord detail) throws Exception {
        int mode = session.value.intValue();
        Object row = constructor.newInstance();
        setAccount.invoke(row, account);
        setDevice.invoke(row, health);
        setType.invoke(row, category);
        setStart.invoke(row, session.startMs);
        setEnd.invoke(row, session.endMs);
        setMode.invoke(row, mode);
        setDisplay.invoke(row, 1);
        setSync.invoke(row, 0);
        setClient.invoke(row, session.recordId);
        if (session.timezone != null) setZone.invoke(row, session.timezone);
        String pace = detail == null ? null : SportGpsParser.paceSeries(detail.track);
        setMeta.invoke(row, metadata(session, mode, detail != null, pace));
        // A row with a track gets version 2 and a data JSON holding the raw gps string, plus pace
        // when a pace series was derived.
        if (detail != null) {
            setVersion.invoke(row, 2);
            JSONObject data = new JSONObject().put("gps", detail.track);
            if (pace != null) data.put("pace", pace);
            setData.invoke(row, data.toString());
        }
        // Earlier rows are removed under the health id and, if it differs, the source device id.
        // The window from start to start+1 targets that exact start. Delete failures are ignored
        // so the insert still runs.
        for (String deviceId : sourceDevice.equals(health) ? List.of(health) : List.of(health, sourceDevice)) {
            try { host.deleteRows(api, TABLE, account, deviceId, session.startMs, session.startMs + 1); }
            catch (Exception ignored) {}
        }
        host.insertRows(api, TABLE, List.of(row));
        // Reads back the session's time range to confirm that the host kept the row.
        for (Object item : host.readRows(api, account, TABLE, health, session.startMs, session.endMs, 0, false)) {
            if (health.equals(getDevice.invoke(item)) && ((Number) getStart.invoke(item)).longValue() == session.startMs
                    && ((Number) getMode.invoke(item)).intValue() == mode) {
                // Pairs come from the count of comma-separated pace fields: 9 fields give (9-3)/2
                // = 3, and fewer than 3 fields clamp to 0.
                int pairs = pace == null ? 0 : Math.max(0, (pace.split(",").length - 3) / 2);
                HookRuntime.log("OHEALTH_SPORT mode=" + mode + " pace=" + pairs + " best=" +
                        (session.bestPace == null ? 0 : session.bestPace.intValue()));
                return true;
            }
        }
        return false;
    }

    private static String metadata(HealthRecord session, int mode, boolean gps, String pace) throws Exception {
        JSONObject metadata = new JSONObject();
        metadata.put("sportMode", mode);
        metadata.put("sportName", SportReportParser.name(mode));
        // Uses the recorded duration when one is present. Otherwise it uses elapsed whole seconds
        // with a floor of 1, so a zero-length session still reports 1000 ms.
        long seconds = session.duration == null ? Math.max(1L, (session.endMs - session.startMs) / 1000L)
                : session.duration.intValue();
        metadata.put("totalTime", seconds * 1000L);
        // Calories are scaled by 1000 before they are stored.
        if (session.calories != null) metadata.put("totalCalories", session.calories.intValue() * 1000L);
        if (session.distance != null) metadata.put("totalDistance", session.distance);
        if (session.reps != null) metadata.put("totalSteps", session.reps);
        if (session.heart != null) metadata.put("avgHeartRate", session.heart);
        if (session.distance != null && session.distance.intValue() > 0) {
            // For example, 1800 seconds over a distance of 5000 gives round(1800000 / 5000) = 360,
            // which is kept. Results outside 30 to 7200 are dropped.
            long avg = Math.round(seconds * 1000.0 / session.distance.intValue());
            if (avg >= 30 && avg <= 7200) metadata.put("avgPace", avg);
        }
        // A best pace reported by the session takes precedence over one derived from the GPS pace
        // series.
        Integer best = session.bestPace != null ? session.bestPace : SportGpsParser.fastestPace(pace);
        if (best != null) metadata.put("bestPace", best);
        if (gps) metadata.put("hasTrackPoint", true);
        return metadata.toString();
    }

    /**
     * Pages through the provider, passing the last record id as the after parameter. The startMs
     * and endMs bounds are open-ended, so every record of the kind for this account and device
     * matches. A null cursor throws instead of returning a partial list.
     */
    private List<HealthRecord> history(Context context, String account, String device, String kind) throws Exception {
        List<HealthRecord> all = new ArrayList<>();
        String after = null;
        while (true) {
            Uri uri = after == null ? HealthQueueProvider.RECORDS_URI :
                    HealthQueueProvider.RECORDS_URI.buildUpon().appendQueryParameter("after", after).build();
            int count = 0;
            try (Cursor cursor = context.getContentResolver().query(uri, COLUMNS,
                    "account=? AND deviceId=? AND kind=? AND startMs<? AND endMs>?",
                    new String[]{account, device, kind, Long.toString(Long.MAX_VALUE), "0"}, null)) {
                if (cursor == null) throw new IllegalStateException("SPORT_HISTORY_UNAVAILABLE");
                while (cursor.moveToNext()) {
                    all.add(HealthRecord.fromJson(new JSONObject(cursor.getString(2))));
                    after = cursor.getString(0);
                    count++;
                }
            }
            // A full page of 200 rows means more may follow after the last record id.
            if (count < 200) return all;
        }
    }
}
