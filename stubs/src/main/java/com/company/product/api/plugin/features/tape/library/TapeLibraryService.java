// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.tape.library;

import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.api.plugin.features.tape.library.call.AttachLibraryRequest;
import com.company.product.api.plugin.features.tape.library.call.AttachLibraryResponse;
import com.company.product.api.plugin.features.tape.library.call.ChangeSlotRequest;
import com.company.product.api.plugin.features.tape.library.call.ChangeSlotResponse;
import com.company.product.api.plugin.features.tape.library.call.DetachLibraryRequest;
import com.company.product.api.plugin.features.tape.library.call.DetachLibraryResponse;
import com.company.product.api.plugin.features.tape.library.call.EraseCartridgeRequest;
import com.company.product.api.plugin.features.tape.library.call.EraseCartridgeResponse;
import com.company.product.api.plugin.features.tape.library.call.GetDriveInfoRequest;
import com.company.product.api.plugin.features.tape.library.call.GetDriveInfoResponse;
import com.company.product.api.plugin.features.tape.library.call.GetLibraryInfoRequest;
import com.company.product.api.plugin.features.tape.library.call.GetLibraryInfoResponse;
import com.company.product.api.plugin.features.tape.library.call.GetSlotInfoRequest;
import com.company.product.api.plugin.features.tape.library.call.GetSlotInfoResponse;
import com.company.product.api.plugin.features.tape.library.call.InitializeCartridgeRequest;
import com.company.product.api.plugin.features.tape.library.call.InitializeCartridgeResponse;
import com.company.product.api.plugin.features.tape.library.call.LoadCartridgeRequest;
import com.company.product.api.plugin.features.tape.library.call.LoadCartridgeResponse;
import com.company.product.api.plugin.features.tape.library.call.ScanCartridgeRequest;
import com.company.product.api.plugin.features.tape.library.call.ScanCartridgeResponse;
import com.company.product.api.plugin.features.tape.library.call.UnloadCartridgeRequest;
import com.company.product.api.plugin.features.tape.library.call.UnloadCartridgeResponse;

public interface TapeLibraryService {
    GetLibraryInfoResponse getLibraryInfo(GetLibraryInfoRequest request) throws TapeException;

    GetDriveInfoResponse getDriveInfo(GetDriveInfoRequest request) throws TapeException;

    GetSlotInfoResponse getSlotInfo(GetSlotInfoRequest request) throws TapeException;

    ChangeSlotResponse changeSlot(ChangeSlotRequest request) throws TapeException;

    LoadCartridgeResponse loadCartridge(LoadCartridgeRequest request) throws TapeException;

    UnloadCartridgeResponse unloadCartridge(UnloadCartridgeRequest request) throws TapeException;

    ScanCartridgeResponse scanCartridge(ScanCartridgeRequest request) throws TapeException;

    EraseCartridgeResponse eraseCartridge(EraseCartridgeRequest request) throws TapeException;

    InitializeCartridgeResponse initializeCartridge(InitializeCartridgeRequest request) throws TapeException;

    AttachLibraryResponse attach(AttachLibraryRequest request) throws TapeException;

    DetachLibraryResponse detach(DetachLibraryRequest request);
}
