// Stand-in for the vSphere SDK data object VirtualPointingDevice (a plain class).
package com.vmware.vim25;

public class VirtualPointingDevice extends VirtualDevice {}
