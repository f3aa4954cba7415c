// Stand-in for the vSphere SDK data object VirtualUSBUSBBackingInfo (a plain class).
package com.vmware.vim25;

public class VirtualUSBUSBBackingInfo extends VirtualDeviceDeviceBackingInfo {}
