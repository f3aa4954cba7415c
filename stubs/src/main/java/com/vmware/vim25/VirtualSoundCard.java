// Stand-in for the vSphere SDK data object VirtualSoundCard (a plain class).
package com.vmware.vim25;

public class VirtualSoundCard extends VirtualDevice {}
