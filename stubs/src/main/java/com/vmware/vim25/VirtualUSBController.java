// Stand-in for the vSphere SDK data object VirtualUSBController (a plain class).
package com.vmware.vim25;

public class VirtualUSBController extends VirtualController {}
