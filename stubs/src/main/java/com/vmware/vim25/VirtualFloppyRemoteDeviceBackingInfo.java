// Stand-in for the vSphere SDK data object VirtualFloppyRemoteDeviceBackingInfo (a plain class).
package com.vmware.vim25;

public class VirtualFloppyRemoteDeviceBackingInfo extends VirtualDeviceRemoteDeviceBackingInfo {}
