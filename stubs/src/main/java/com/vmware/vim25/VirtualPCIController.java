// Stand-in for the vSphere SDK data object VirtualPCIController (a plain class).
package com.vmware.vim25;

public class VirtualPCIController extends VirtualController {}
