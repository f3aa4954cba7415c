// Stand-in for the vSphere SDK data object VirtualVmxnet2 (a plain class).
package com.vmware.vim25;

public class VirtualVmxnet2 extends VirtualVmxnet {}
