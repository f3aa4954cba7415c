// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.tape;

import com.company.product.api.plugin.features.tape.call.GetTapeDriveServiceRequest;
import com.company.product.api.plugin.features.tape.call.GetTapeLibraryServiceRequest;
import com.company.product.api.plugin.features.tape.call.ListDevicesRequest;
import com.company.product.api.plugin.features.tape.call.ListDevicesResponse;
import com.company.product.api.plugin.features.tape.drive.TapeDriveService;
import com.company.product.api.plugin.features.tape.library.TapeLibraryService;

public interface TapeService {
    ListDevicesResponse listDevices(ListDevicesRequest request) throws TapeException;

    TapeLibraryService getTapeLibraryService(GetTapeLibraryServiceRequest request) throws TapeException;

    TapeDriveService getTapeDriveService(GetTapeDriveServiceRequest request) throws TapeException;
}
