// Stand-in for the vSphere SDK data object NasDatastoreInfo (a plain class).
package com.vmware.vim25;

public class NasDatastoreInfo extends DatastoreInfo {}
