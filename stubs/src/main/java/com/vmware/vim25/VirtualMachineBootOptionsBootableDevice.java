// Stand-in for the vSphere SDK data object VirtualMachineBootOptionsBootableDevice (a plain class).
package com.vmware.vim25;

public class VirtualMachineBootOptionsBootableDevice extends DynamicData {}
