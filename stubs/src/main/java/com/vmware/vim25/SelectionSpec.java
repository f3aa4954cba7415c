// Stand-in for the vSphere SDK data object SelectionSpec (a plain class).
package com.vmware.vim25;

public class SelectionSpec extends DynamicData {}
