// Stand-in for the vSphere SDK data object VirtualSIOController (a plain class).
package com.vmware.vim25;

public class VirtualSIOController extends VirtualController {}
