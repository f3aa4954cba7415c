// Stand-in for the vSphere SDK data object VirtualSerialPortDeviceBackingInfo (a plain class).
package com.vmware.vim25;

public class VirtualSerialPortDeviceBackingInfo extends VirtualDeviceDeviceBackingInfo {}
