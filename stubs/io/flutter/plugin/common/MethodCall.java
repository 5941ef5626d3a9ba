/*
 * Stand-in for Flutter's Android embedding (io.flutter.*), which no registry serves: not Flutter's
 * code. A method call on a channel: its name and its arguments, as given.
 */
package io.flutter.plugin.common;

/**
 * Lacks Flutter's argument(key) and hasArgument lookups.
 */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
