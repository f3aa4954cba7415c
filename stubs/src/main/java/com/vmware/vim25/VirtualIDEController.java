// Stand-in for the vSphere SDK data object VirtualIDEController (a plain class).
package com.vmware.vim25;

public class VirtualIDEController extends VirtualController {}
