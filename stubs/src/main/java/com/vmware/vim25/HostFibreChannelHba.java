// Stand-in for the vSphere SDK data object HostFibreChannelHba (a plain class).
package com.vmware.vim25;

public class HostFibreChannelHba extends HostHostBusAdapter {}
