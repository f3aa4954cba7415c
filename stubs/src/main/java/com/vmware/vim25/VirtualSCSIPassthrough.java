// Stand-in for the vSphere SDK data object VirtualSCSIPassthrough (a plain class).
package com.vmware.vim25;

public class VirtualSCSIPassthrough extends VirtualDevice {}
