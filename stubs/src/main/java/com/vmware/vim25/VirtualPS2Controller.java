// Stand-in for the vSphere SDK data object VirtualPS2Controller (a plain class).
package com.vmware.vim25;

public class VirtualPS2Controller extends VirtualController {}
