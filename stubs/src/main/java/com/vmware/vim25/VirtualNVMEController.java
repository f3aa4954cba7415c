// Stand-in for the vSphere SDK data object VirtualNVMEController (a plain class).
package com.vmware.vim25;

public class VirtualNVMEController extends VirtualController {}
