/*
 * Makes sure each package named on the command line is on both the auto-start and the
 * associate-start allow lists of a startup content provider. It gets the activity manager service
 * by reflection and acquires the provider with a fresh Binder token. It then reads both lists,
 * writes only the packages missing from each, and re-reads any list it changed to confirm the
 * result. The provider is released in a finally block, and one status line per package goes to
 * standard output.
 */
package io.github.elsalin.mibandoplusbridge.service;

import android.content.AttributionSource;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class RootStartupGrant {
    static final String AUTHORITY = "com.oplus.startup.provider";

    private RootStartupGrant() {
    }

    /**
     * Exit code 0 means every package ended up on both lists, 1 means at least one did not, and 2
     * means an exception was thrown, which includes an argument list that filters down to nothing;
     * output is flushed before exit so the caller sees every line.
     */
    public static void main(String[] args) {
        int rc;
        try {
            rc = run(args) ? 0 : 1;
        } catch (Throwable t) {
            System.out.println("ERROR " + t.getClass().getSimpleName() + " " + t.getMessage());
            rc = 2;
        }
        System.out.flush();
        System.exit(rc);
    }

    private static boolean run(String[] args) throws Exception {
        ArrayList<String> packages = new ArrayList<>();
        // Arguments with any character other than letters, digits, dots and underscores are
        // dropped without notice, so "com.a b" or an empty string never reach the provider.
        for (String arg : args) {
            if (arg != null && arg.matches("[A-Za-z0-9._]+")) packages.add(arg);
        }
        if (packages.isEmpty()) throw new IllegalArgumentException("NO_PACKAGES");
        Object service = Class.forName("android.app.ActivityManager")
                .getMethod("getService")
                .invoke(null);
        // The same token acquires and releases the provider, so it must stay in scope until the
        // finally block runs.
        IBinder token = new Binder();
        Object provider = acquire(service, token);
        try {
            List<String> autoStart = list(provider, "getAutoStartList", "autoStartAllowList");
            List<String> associateStart = list(provider, "getAssociateStartList", "associateStartAllowList");
            ArrayList<String> missingAuto = missing(packages, autoStart);
            ArrayList<String> missingAssociate = missing(packages, associateStart);
            if (!missingAuto.isEmpty()) call(provider, "setStartupState", allow(missingAuto));
            if (!missingAssociate.isEmpty()) call(provider, "setAssociateStartState", allow(missingAssociate));
            // Lists are re-read only after a write, so the final check reflects what the provider
            // stored rather than what was requested.
            if (!missingAuto.isEmpty())
                autoStart = list(provider, "getAutoStartList", "autoStartAllowList");
            if (!missingAssociate.isEmpty())
                associateStart = list(provider, "getAssociateStartList", "associateStartAllowList");
            boolean complete = true;
            for (String packageName : packages) {
                boolean auto = autoStart.contains(packageName);
                boolean associate = associateStart.contains(packageName);
                // With packages [a, b], where a is on both lists and b only on auto-start, b
                // prints "auto=true associate=false" and the result becomes false; "changed" marks
                // packages written in this run.
                complete &= auto && associate;
                System.out.println(packageName + " auto=" + auto + " associate=" + associate
                        + (missingAuto.contains(packageName) || missingAssociate.contains(packageName)
                        ? " changed" : ""));
            }
            return complete;
        } finally {
            release(service, token);
        }
    }

    /**
     * Keeps the order and duplicates of all: [a, b, a] checked against [b] gives [a, a].
     */
    static ArrayList<String> missing(List<String> all, List<String> allowed) {
        ArrayList<String> result = new ArrayList<>();
        for (String value : all) {
            if (!allowed.contains(value)) result.add(value);
        }
        return result;
    }

    /**
     * The bundle carries the names under packageList and also sets one true flag keyed by each
     * package name.
     */
    private static Bundle allow(ArrayList<String> packages) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("packageList", packages);
        for (String packageName : packages) bundle.putBoolean(packageName, true);
        return bundle;
    }

    private static List<String> list(Object provider, String method, String key) throws Exception {
        Bundle result = call(provider, method, new Bundle());
        List<String> list = result == null ? null : result.getStringArrayList(key);
        // A null reply or a missing key counts as failure rather than an empty list, so nothing is
        // written against a list that could not be read.
        if (list == null) throw new IllegalStateException("STARTUP_LIST_UNAVAILABLE " + method);
        return list;
    }

    // The hidden getContentProviderExternal signature differs between platform versions (3 or 4 parameters).
    private static Object acquire(Object service, IBinder token) throws Exception {
        Object holder = null;
        for (Method method : service.getClass().getMethods()) {
            if (!method.getName().equals("getContentProviderExternal")) continue;
            Class<?>[] types = method.getParameterTypes();
            if (types.length == 4)
                holder = method.invoke(
                        service,
                        AUTHORITY,
                        0,
                        token,
                        "oplusband");
            else if (types.length == 3)
                holder = method.invoke(
                        service,
                        AUTHORITY,
                        0,
                        token);
            // The first overload that returns a non-null holder wins, and overloads with other
            // parameter counts are skipped.
            if (holder != null) break;
        }
        if (holder == null) throw new IllegalStateException("STARTUP_PROVIDER_MISSING");
        // The provider object is read from the holder's public provider field.
        Object provider = holder.getClass().getField("provider").get(holder);
        if (provider == null) throw new IllegalStateException("STARTUP_PROVIDER_MISSING");
        return provider;
    }

    /**
     * Release is best-effort: reflection errors are swallowed so they cannot hide the result of
     * run, and if no three-parameter overload exists nothing is released.
     */
    private static void release(Object service, IBinder token) {
        for (Method method : service.getClass().getMethods()) {
            try {
                if (method.getName().equals("removeContentProviderExternalAsUser")
                        && method.getParameterCount() == 3) {
                    method.invoke(service, AUTHORITY, token, 0);
                    return;
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }
    }

    private static Bundle call(Object provider, String method, Bundle extras) throws Exception {
        // Each call is attributed to this process's uid under the package name root.
        AttributionSource source = new AttributionSource.Builder(android.os.Process.myUid())
                .setPackageName("root")
                .build();
        for (Method candidate : provider.getClass().getMethods()) {
            if (!candidate.getName().equals("call")) continue;
            Class<?>[] types = candidate.getParameterTypes();
            // Only a five-parameter call overload that takes an AttributionSource first is used,
            // with null as its fourth argument.
            if (types.length != 5 || types[0] != AttributionSource.class) continue;
            return (Bundle) candidate.invoke(provider, source, AUTHORITY, method, null, extras);
        }
        throw new NoSuchMethodException("IContentProvider.call");
    }
}
