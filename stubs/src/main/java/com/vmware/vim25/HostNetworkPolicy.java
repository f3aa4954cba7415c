// Stand-in for the vSphere SDK data object HostNetworkPolicy (a plain class).
package com.vmware.vim25;

public class HostNetworkPolicy extends DynamicData {}
