// Stand-in for the vSphere SDK data object VirtualSATAController (a plain class).
package com.vmware.vim25;

public class VirtualSATAController extends VirtualController {}
