// Stand-in for the vSphere SDK data object VirtualParallelPortDeviceBackingInfo (a plain class).
package com.vmware.vim25;

public class VirtualParallelPortDeviceBackingInfo extends VirtualDeviceDeviceBackingInfo {}
