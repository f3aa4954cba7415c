// Stand-in for the vSphere SDK data object VirtualVmxnet3Vrdma (a plain class).
package com.vmware.vim25;

public class VirtualVmxnet3Vrdma extends VirtualVmxnet3 {}
