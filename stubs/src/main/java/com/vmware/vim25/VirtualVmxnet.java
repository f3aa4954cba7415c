// Stand-in for the vSphere SDK data object VirtualVmxnet (a plain class).
package com.vmware.vim25;

public class VirtualVmxnet extends VirtualEthernetCard {}
