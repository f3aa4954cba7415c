// Stand-in for the vSphere SDK data object VirtualBusLogicController (a plain class).
package com.vmware.vim25;

public class VirtualBusLogicController extends VirtualSCSIController {}
