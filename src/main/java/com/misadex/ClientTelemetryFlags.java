/*
 * Registers two measurement flags when the class loads, keeps only the client telemetry one, and
 * reports its current value through isEnabled.
 */
package com.misadex;

public final class ClientTelemetryFlags implements FeatureFlagsSource {
    public static final BooleanFlag CLIENT_TELEMETRY_FLAG;

    static {
        // The builder is created and configured once, during class initialization.
        FlagsBuilder builder = new FlagsBuilder(PackageNames.forPackage("com.google.android.gms.measurement")).applyDefaults().applyOverrides();
        // This flag's returned handle is discarded; only the telemetry flag, default false, is
        // stored.
        builder.createFlag("measurement.gmscore_feature_tracking", true);
        CLIENT_TELEMETRY_FLAG = builder.createFlag("measurement.gmscore_client_telemetry", false);
    }

    @Override
    public final boolean isEnabled() {
        return ((Boolean) CLIENT_TELEMETRY_FLAG.value()).booleanValue();
    }
}
