// Stand-in for the vSphere SDK data object ParaVirtualSCSIController (a plain class).
package com.vmware.vim25;

public class ParaVirtualSCSIController extends VirtualSCSIController {}
