/*
 * Stand-in for the Xposed framework's interface (the framework hands it to a module when it loads
 * it; no registry serves it). Only the log members that HookRuntime calls are here.
 */
package io.github.libxposed.api;

public interface XposedInterface {
    void log(int priority, String tag, String message);

    void log(int priority, String tag, String message, Throwable throwable);
}
