// Stand-in for the vSphere SDK data object VirtualFloppy (a plain class).
package com.vmware.vim25;

public class VirtualFloppy extends VirtualDevice {}
