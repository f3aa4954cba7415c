// Stand-in for the vSphere SDK data object HostTargetTransport (a plain class).
package com.vmware.vim25;

public class HostTargetTransport extends DynamicData {}
