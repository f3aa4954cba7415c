// Stand-in for the vSphere SDK data object VirtualPrecisionClock (a plain class).
package com.vmware.vim25;

public class VirtualPrecisionClock extends VirtualDevice {}
