// Stand-in for the vSphere SDK data object VirtualKeyboard (a plain class).
package com.vmware.vim25;

public class VirtualKeyboard extends VirtualDevice {}
