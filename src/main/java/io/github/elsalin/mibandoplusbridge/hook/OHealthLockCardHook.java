/*
 * Hooks the query methods of two provider adapters in the health app so that its lock-screen
 * heart-rate and step results can show readings from a band. After each original query runs, the
 * heart result may be replaced with a one-row cursor holding a newer band reading, and the step
 * result may be rewritten to use the larger, plausible band count. Band data comes from
 * OHealthDeviceHook's snapshot first, and otherwise from a DeviceCardProvider call that needs the
 * context stored by install. notifyCards asks observers of both card URIs to query again, which
 * sends them back through these hooks.
 */
package io.github.elsalin.mibandoplusbridge.hook;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

import io.github.elsalin.mibandoplusbridge.hook.xposed.HookRuntime;
import io.github.elsalin.mibandoplusbridge.hook.xposed.XC_MethodHook;
import io.github.elsalin.mibandoplusbridge.hook.xposed.XposedHelpers;
import io.github.elsalin.mibandoplusbridge.integration.DeviceCardProvider;

import org.json.JSONException;
import org.json.JSONObject;

final class OHealthLockCardHook {
    private static final String HEART = "content://com.heytap.health.sporthealthprovider/open/heartRate";
    private static final String SPORT = "content://com.heytap.health.sporthealthprovider/assistantScreen/sport";
    /**
     * Set only by install and read by band() for the provider fallback, so that fallback returns
     * null until install has received a non-null context.
     */
    private static volatile Context app;

    private OHealthLockCardHook() {
    }

    static void install(Context context, ClassLoader loader) {
        if (context != null) app = context.getApplicationContext();
        XposedHelpers.findAndHookMethod(
                "com.heytap.health.core.provider.adapter.open.HeartRateAdapter",
                loader, "query",
                String[].class, String.class, String[].class, String.class,
                new XC_MethodHook() {
                    @Override protected void afterHookedMethod(MethodHookParam param) {
                        // Runs after the original query and swaps in the possibly rewritten
                        // cursor; the original result may be null.
                        param.setResult(heart((Cursor) param.getResult()));
                    }
                });
        XposedHelpers.findAndHookMethod(
                "com.heytap.health.core.provider.adapter.open.SportDataAdapter",
                loader, "query",
                String[].class, String.class, String[].class, String.class,
                new XC_MethodHook() {
                    @Override protected void afterHookedMethod(MethodHookParam param) {
                        param.setResult(steps((Cursor) param.getResult()));
                    }
                });
    }

    static void notifyCards(Context context) {
        if (context == null) return;
        try {
            context.getContentResolver().notifyChange(Uri.parse(HEART), null);
            context.getContentResolver().notifyChange(Uri.parse(SPORT), null);
        } catch (Throwable throwable) {
            // Failures are logged by exception class name only and are not rethrown.
            HookRuntime.log("OHEALTH_LOCK_CARD_NOTIFY " + throwable.getClass().getSimpleName());
        }
    }

    /**
     * Builds the JSON by concatenation, e.g. (72, 1000) gives {"value":72,"timeStamp":1000}.
     */
    static String heartPayload(int bpm, long timeStamp) {
        return "{\"value\":" + bpm + ",\"timeStamp\":" + timeStamp + "}";
    }

    /**
     * A non-positive band timestamp never wins. A blank or unparseable stored payload is always
     * replaced. Otherwise the band stamp must be strictly later than the stored timeStamp, and a
     * missing stamp counts as 0.
     */
    static boolean newerHeart(String payload, long timeStamp) {
        if (timeStamp <= 0) return false;
        if (payload == null || payload.isBlank()) return true;
        try {
            return timeStamp > new JSONObject(payload).optLong("timeStamp", 0L);
        } catch (JSONException ignored) {
            return true;
        }
    }

    /**
     * A band count is used only when it falls in 1..200000, and the result never drops below the
     * phone count, e.g. phone 5000 and band 6200 give 6200, while band 250000 gives 5000.
     */
    static long stepToShow(long phoneSteps, long bandSteps) {
        return bandSteps > 0 && bandSteps <= 200_000L
                ? Math.max(phoneSteps, bandSteps)
                : phoneSteps;
    }

    private static Bundle band() {
        Bundle cached = OHealthDeviceHook.registeredSnapshot();
        if (cached != null) return cached;

        Context context = app;
        if (context == null) return null;
        // The provider call runs under this process's identity rather than the caller of the
        // hooked query, and the finally block restores the identity even when the call throws.
        long identity = Binder.clearCallingIdentity();
        try {
            Bundle bundle = context.getContentResolver()
                    .call(DeviceCardProvider.URI, "bandDisplay", null, null);
            return bundle != null && bundle.getBoolean("registered", false) ? bundle : null;
        } catch (Throwable throwable) {
            HookRuntime.log("OHEALTH_LOCK_BAND " + throwable.getClass().getSimpleName());
            return null;
        } finally {
            Binder.restoreCallingIdentity(identity);
        }
    }

    private static Cursor heart(Cursor cursor) {
        Bundle band = band();
        if (band == null) {
            HookRuntime.log("OHEALTH_LOCK_HEART no-band");
            return rewind(cursor);
        }
        int bpm = band.getInt("heartRate", -1);
        long timeStamp = band.getLong("heartRateAtMs", 0L);
        // A missing key gives -1, so absent readings are rejected here along with those outside
        // 40..220.
        if (bpm < 40 || bpm > 220) {
            return rewind(cursor);
        }
        if (!newerHeart(column(cursor, "lastHeartRate"), timeStamp)) {
            return rewind(cursor);
        }
        // The replacement has only the lastHeartRate column, so any other columns of the original
        // result are dropped.
        MatrixCursor merged = new MatrixCursor(new String[]{"lastHeartRate"}, 1);
        merged.addRow(new Object[]{heartPayload(bpm, timeStamp)});
        if (cursor != null) cursor.close();
        HookRuntime.log("OHEALTH_LOCK_HEART served");
        return merged;
    }

    private static Cursor steps(Cursor cursor) {
        Bundle band = band();
        if (band == null || cursor == null) return rewind(cursor);
        // An empty result passes through unchanged.
        if (!cursor.moveToFirst()) return rewind(cursor);

        int index = cursor.getColumnIndex("step");
        if (index < 0) return rewind(cursor);
        long base = readLong(cursor, index);
        long merged = stepToShow(base, band.getLong("stepsToday", -1L));
        // When the phone count already wins, the original cursor is returned and no copy is made.
        if (merged == base) return rewind(cursor);

        String[] columns = cursor.getColumnNames();
        MatrixCursor result = new MatrixCursor(columns, cursor.getCount());
        // moveToFirst already placed the cursor on row one, and each row gets the merged value in
        // its step column.
        do {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = i == index ? merged : cell(cursor, i);
            }
            result.addRow(row);
        } while (cursor.moveToNext());
        Bundle extras = cursor.getExtras();
        // Extras are copied into a new Bundle before the source cursor is closed.
        if (extras != null) result.setExtras(new Bundle(extras));
        cursor.close();
        return result;
    }

    /**
     * Returns the cursor to before its first row, because the helpers move it with moveToFirst and
     * a caller looping on moveToNext would otherwise skip row one.
     */
    private static Cursor rewind(Cursor cursor) {
        if (cursor != null) cursor.moveToPosition(-1);
        return cursor;
    }

    /**
     * Returns "" for a null cursor, no rows, a missing column or SQL NULL, and newerHeart treats
     * "" as nothing to compare against.
     */
    private static String column(Cursor cursor, String name) {
        if (cursor == null || !cursor.moveToFirst()) return "";
        int index = cursor.getColumnIndex(name);
        if (index < 0 || cursor.isNull(index)) return "";
        return cursor.getString(index) == null ? "" : cursor.getString(index);
    }

    /**
     * Floats are truncated, e.g. 1234.9 gives 1234, while NULL, blob and unparseable string values
     * give 0.
     */
    private static long readLong(Cursor cursor, int index) {
        if (cursor.isNull(index)) return 0L;
        switch (cursor.getType(index)) {
            case Cursor.FIELD_TYPE_INTEGER: return cursor.getLong(index);
            case Cursor.FIELD_TYPE_FLOAT: return (long) cursor.getDouble(index);
            case Cursor.FIELD_TYPE_STRING: return parse(cursor.getString(index));
            default: return 0L;
        }
    }

    private static long parse(String value) {
        try {
            // e.g. " 42 " gives 42, but "4.2" gives 0.
            return value == null || value.isBlank() ? 0L : Long.parseLong(value.trim());
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    /**
     * Keeps each cell's storage type so copied rows match the source, with integers returned as
     * Long.
     */
    private static Object cell(Cursor cursor, int index) {
        if (cursor.isNull(index)) return null;
        switch (cursor.getType(index)) {
            case Cursor.FIELD_TYPE_INTEGER: return cursor.getLong(index);
            case Cursor.FIELD_TYPE_FLOAT: return cursor.getDouble(index);
            case Cursor.FIELD_TYPE_STRING: return cursor.getString(index);
            case Cursor.FIELD_TYPE_BLOB: return cursor.getBlob(index);
            default: return null;
        }
    }
}
