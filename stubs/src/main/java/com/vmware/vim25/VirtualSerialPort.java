// Stand-in for the vSphere SDK data object VirtualSerialPort (a plain class).
package com.vmware.vim25;

public class VirtualSerialPort extends VirtualDevice {}
