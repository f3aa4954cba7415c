// Stand-in for the vSphere SDK data object VirtualDeviceBusSlotInfo (a plain class).
package com.vmware.vim25;

public class VirtualDeviceBusSlotInfo extends DynamicData {}
