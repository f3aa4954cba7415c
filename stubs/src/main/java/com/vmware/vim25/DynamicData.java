// Stand-in for the vSphere SDK data object DynamicData (a plain class).
package com.vmware.vim25;

public class DynamicData {}
