// Stand-in for the vSphere SDK data object VirtualLsiLogicSASController (a plain class).
package com.vmware.vim25;

public class VirtualLsiLogicSASController extends VirtualSCSIController {}
