// Stand-in for the vSphere SDK data object ReplicationConfigSpec (a plain class).
package com.vmware.vim25;

public class ReplicationConfigSpec extends DynamicData {}
