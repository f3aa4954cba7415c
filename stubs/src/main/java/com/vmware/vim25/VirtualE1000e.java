// Stand-in for the vSphere SDK data object VirtualE1000e (a plain class).
package com.vmware.vim25;

public class VirtualE1000e extends VirtualEthernetCard {}
