// Stand-in for the vSphere SDK data object VirtualParallelPort (a plain class).
package com.vmware.vim25;

public class VirtualParallelPort extends VirtualDevice {}
