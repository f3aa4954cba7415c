// Stand-in for the vSphere SDK data object VirtualE1000 (a plain class).
package com.vmware.vim25;

public class VirtualE1000 extends VirtualEthernetCard {}
