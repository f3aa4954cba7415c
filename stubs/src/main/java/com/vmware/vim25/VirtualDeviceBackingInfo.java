// Stand-in for the vSphere SDK data object VirtualDeviceBackingInfo (a plain class).
package com.vmware.vim25;

public class VirtualDeviceBackingInfo extends DynamicData {}
