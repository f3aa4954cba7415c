// Stand-in for the vSphere SDK data object VirtualPCNet32 (a plain class).
package com.vmware.vim25;

public class VirtualPCNet32 extends VirtualEthernetCard {}
