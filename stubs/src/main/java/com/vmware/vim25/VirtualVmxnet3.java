// Stand-in for the vSphere SDK data object VirtualVmxnet3 (a plain class).
package com.vmware.vim25;

public class VirtualVmxnet3 extends VirtualVmxnet {}
