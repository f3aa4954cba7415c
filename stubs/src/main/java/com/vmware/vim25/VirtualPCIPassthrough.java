// Stand-in for the vSphere SDK data object VirtualPCIPassthrough (a plain class).
package com.vmware.vim25;

public class VirtualPCIPassthrough extends VirtualDevice {}
