// Stand-in for the vSphere SDK data object VvolDatastoreInfo (a plain class).
package com.vmware.vim25;

public class VvolDatastoreInfo extends DatastoreInfo {}
