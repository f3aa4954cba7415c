// Stand-in for the vSphere SDK data object VirtualEthernetCardLegacyNetworkBackingInfo (a plain class).
package com.vmware.vim25;

public class VirtualEthernetCardLegacyNetworkBackingInfo extends VirtualDeviceBackingInfo {}
