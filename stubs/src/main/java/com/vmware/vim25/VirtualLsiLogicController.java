// Stand-in for the vSphere SDK data object VirtualLsiLogicController (a plain class).
package com.vmware.vim25;

public class VirtualLsiLogicController extends VirtualSCSIController {}
