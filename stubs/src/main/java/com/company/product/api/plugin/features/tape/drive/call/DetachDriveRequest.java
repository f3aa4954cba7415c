// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.tape.drive.call;

public class DetachDriveRequest extends AbstractDriveRequest {
}
