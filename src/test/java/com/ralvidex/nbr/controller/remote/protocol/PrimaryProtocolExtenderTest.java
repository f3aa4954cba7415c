package com.ralvidex.nbr.controller.remote.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorEndpoint;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Office365ErrorCode;

import org.junit.jupiter.api.Test;

class PrimaryProtocolExtenderTest {

    @Test
    void errorWordCarriesTheCodeAndTheEndpoint() {
        assertEquals(0x45, PrimaryProtocolExtender.extractErrorCode(0x1045));
        assertEquals(ErrorEndpoint.TARGET_ENDPOINT, PrimaryProtocolExtender.extractErrorEndpoint(0x1045));
        assertEquals(ErrorEndpoint.PROXY_ENDPOINT, PrimaryProtocolExtender.extractErrorEndpoint(0x2005));
        assertEquals(ErrorEndpoint.OFFICE365_ENDPOINT, PrimaryProtocolExtender.extractErrorEndpoint(0x3005));
        assertEquals(ErrorEndpoint.SOURCE_ENDPOINT, PrimaryProtocolExtender.extractErrorEndpoint(0x0005));
        assertEquals(ErrorEndpoint.SOURCE_ENDPOINT, PrimaryProtocolExtender.extractErrorEndpoint(0x4005));
        assertTrue(PrimaryProtocolExtender.ErrorCode.NOT_SUPPORTED.equals(PrimaryProtocolExtender.extractErrorCode(0x1005)));
    }

    @Test
    void unknownOffice365CodeIsGeneric() {
        assertEquals(Office365ErrorCode.NOT_SUPPORTED, Office365ErrorCode.valueOf(0x0F));
        assertEquals(Office365ErrorCode.GENERIC, Office365ErrorCode.valueOf(0x7FF));
    }

    @Test
    void flagFieldsRoundTrip() {
        assertTrue(PrimaryProtocolExtender.isDebugFlag(0x1 | PrimaryProtocolExtender.debugLogFlag()));
        assertFalse(PrimaryProtocolExtender.isDebugFlag(0x1));
        assertEquals(13, PrimaryProtocolExtender.extactHardwareVersion(PrimaryProtocolExtender.diskHardwareVersionFlag(13) | 0xFF));
        assertEquals(0x07, PrimaryProtocolExtender.repairOverwriteRepositoryMetadata() | PrimaryProtocolExtender.repairOverwriteRecoveredBackupObject()
                | PrimaryProtocolExtender.repairDeleteNonRecoverableObject());
    }
}
