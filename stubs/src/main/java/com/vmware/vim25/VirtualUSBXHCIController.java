// Stand-in for the vSphere SDK data object VirtualUSBXHCIController (a plain class).
package com.vmware.vim25;

public class VirtualUSBXHCIController extends VirtualController {}
