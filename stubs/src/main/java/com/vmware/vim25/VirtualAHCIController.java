// Stand-in for the vSphere SDK data object VirtualAHCIController (a plain class).
package com.vmware.vim25;

public class VirtualAHCIController extends VirtualSATAController {}
