package io.fabric.sdk.android;

/**
 * Stand-in for Fabric's Kit (crash reporting is not served): one service Fabric starts.
 */
public abstract class Kit {
}
