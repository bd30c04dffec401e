// Stand-in for Fabric: its crash-reporting service is not reachable from these machines.
package io.fabric.sdk.android;

public abstract class Kit {
}
