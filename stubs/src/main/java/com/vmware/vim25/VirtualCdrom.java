// Stand-in for the vSphere SDK data object VirtualCdrom (a plain class).
package com.vmware.vim25;

public class VirtualCdrom extends VirtualDevice {}
