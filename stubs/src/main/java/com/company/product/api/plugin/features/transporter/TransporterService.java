// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.transporter;

import java.util.List;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.api.plugin.features.flr.call.FlrCopyFileFromTransporterToVmAgentRequest;
import com.company.product.api.plugin.features.indexing.call.IndexFilesRequest;
import com.company.product.api.plugin.features.transporter.call.CollectFileLevelInfoRequest;
import com.company.product.api.plugin.features.transporter.call.CollectFileLevelInfoResponse;
import com.company.product.api.plugin.features.transporter.call.CollectNasInfoRequest;
import com.company.product.api.plugin.features.transporter.call.CollectNasInfoResponse;
import com.company.product.api.plugin.features.transporter.call.CollectTransporterFilesRequest;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandRequest;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterRequest;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterResponse;
import com.company.product.api.plugin.features.transporter.call.UploadFileRequest;
import com.company.product.api.plugin.features.transporter.model.ProbeHostsResponse;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

public interface TransporterService {
    ProbeHostsResponse probeHosts(TransporterHostInfo transporterHostInfo, List<HostInfo> hostInfoList) throws GenericException;

    ProbeTransporterResponse probeTransporter(ProbeTransporterRequest probeTransporterRequest) throws GenericException;

    void collectTransporterLogs(CollectTransporterFilesRequest collectTransporterFilesRequest) throws GenericException;

    void collectTransporterRepositoryMetadata(CollectTransporterFilesRequest collectTransporterFilesRequest) throws GenericException;

    ExecuteCommandResponse executeFileIndexing(IndexFilesRequest indexFilesRequest);

    ExecuteCommandResponse executeCommand(ExecuteCommandRequest executeCommandRequest) throws GenericException;

    void uploadFile(UploadFileRequest uploadFileRequest) throws GenericException;

    String collectHostInfo(TransporterHostInfo transporterHostInfo) throws GenericException;

    CollectNasInfoResponse collectNasInfo(CollectNasInfoRequest collectNasInfoRequest);

    void transferFileFromTransporterToVmAgent(FlrCopyFileFromTransporterToVmAgentRequest flrRequest) throws GenericException;

    void runPendingTransporterRequest(TransporterHostInfo transporterHostInfo, String encodedTransporterRequest) throws GenericException;

    CollectFileLevelInfoResponse collectFileLevelInfo(TransporterHostInfo transporterHostInfo, CollectFileLevelInfoRequest request) throws GenericException;
}
