package com.ralvidex.nbr.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.plugin.factory.services.metadata.ProductMetadata;
import com.company.product.api.plugin.features.transporter.TransporterConstants.TRANSPORTER_CONNECTION_ERROR;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterRequest;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterResponse;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.net.ServerSocket;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.director.Start;
import standin.transporter.TransporterStandIn;

class TransporterServiceImplTest {

    @TempDir
    File root;

    private final TransporterServiceImpl service = new TransporterServiceImpl();

    @BeforeEach
    void services() {
        service.setLogService(Start.logService());
        service.setSettingsService(Start.settings(new JsonObject()));
        service.setProductMetadataService(Start.metadata(new ProductMetadata().setProductName("director")));
    }

    private static ProbeTransporterRequest probe(int port) {
        return new Gson().fromJson("{transporter: {host: '127.0.0.1', port: " + port + ", uuid: 'transporter-1'},"
                + " retries: 0, retryIntervalInMilliseconds: 100, timeoutInMilliseconds: 10000, writeTimeoutInMilliseconds: 10000}",
                ProbeTransporterRequest.class);
    }

    @Test
    void probeReportsTheTransporterAndWhatItCanDo() throws Exception {
        try (TransporterStandIn transporter = new TransporterStandIn(0, root)) {
            ProbeTransporterResponse response = service.probeTransporter(probe(transporter.getPort()));

            assertTrue(response.isAvailable());
            assertNull(response.getError());
            assertEquals("Linux", response.getCapabilityInfo().getOs());
            assertTrue(response.getCapabilityInfo().isRepositoryManagementSupport());
            assertTrue(response.getCapabilityInfo().isTapeManagementSupport());
        }
    }

    @Test
    void probeOfAClosedPortIsRefused() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ProbeTransporterResponse response = service.probeTransporter(probe(port));

        assertFalse(response.isAvailable());
        assertEquals(TRANSPORTER_CONNECTION_ERROR.CONNECTION_REFUSED, response.getError());
    }
}
