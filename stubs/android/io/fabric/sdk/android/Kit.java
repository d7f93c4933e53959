// Stand-in for Fabric's Kit (Fabric absent here): a component handed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
