// Stand-in for the vSphere SDK data object VirtualMachineProfileSpec (a plain class).
package com.vmware.vim25;

public class VirtualMachineProfileSpec extends DynamicData {}
