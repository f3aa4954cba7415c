// Stand-in for the vSphere SDK data object VirtualMachineVMIROM (a plain class).
package com.vmware.vim25;

public class VirtualMachineVMIROM extends VirtualDevice {}
