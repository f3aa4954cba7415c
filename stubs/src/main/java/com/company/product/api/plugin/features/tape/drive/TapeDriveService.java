// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.tape.drive;

import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.api.plugin.features.tape.drive.call.AttachDriveRequest;
import com.company.product.api.plugin.features.tape.drive.call.AttachDriveResponse;
import com.company.product.api.plugin.features.tape.drive.call.DetachDriveRequest;
import com.company.product.api.plugin.features.tape.drive.call.DetachDriveResponse;
import com.company.product.api.plugin.features.tape.drive.call.EjectCartridgeRequest;
import com.company.product.api.plugin.features.tape.drive.call.EjectCartridgeResponse;
import com.company.product.api.plugin.features.tape.drive.call.EraseCartridgeRequest;
import com.company.product.api.plugin.features.tape.drive.call.EraseCartridgeResponse;
import com.company.product.api.plugin.features.tape.drive.call.GetDriveInfoRequest;
import com.company.product.api.plugin.features.tape.drive.call.GetDriveInfoResponse;
import com.company.product.api.plugin.features.tape.drive.call.InitializeCartridgeRequest;
import com.company.product.api.plugin.features.tape.drive.call.InitializeCartridgeResponse;
import com.company.product.api.plugin.features.tape.drive.call.ScanCartridgeRequest;
import com.company.product.api.plugin.features.tape.drive.call.ScanCartridgeResponse;

public interface TapeDriveService {
    GetDriveInfoResponse getDriveInfo(GetDriveInfoRequest request) throws TapeException;

    EjectCartridgeResponse ejectCartridge(EjectCartridgeRequest request) throws TapeException;

    ScanCartridgeResponse scanCartridge(ScanCartridgeRequest request) throws TapeException;

    EraseCartridgeResponse eraseCartridge(EraseCartridgeRequest request) throws TapeException;

    InitializeCartridgeResponse initializeCartridge(InitializeCartridgeRequest request) throws TapeException;

    AttachDriveResponse attach(AttachDriveRequest request) throws TapeException;

    DetachDriveResponse detach(DetachDriveRequest request);
}
