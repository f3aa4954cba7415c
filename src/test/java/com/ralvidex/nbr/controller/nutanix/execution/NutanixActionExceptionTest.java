package com.ralvidex.nbr.controller.nutanix.execution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.nutanix.execution.NutanixActionException.NutanixFailureReason;

import io.swagger.client.model.GetDtoErgonMetaResponseDTO;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import org.junit.jupiter.api.Test;

class NutanixActionExceptionTest {

    private static NutanixFailureReason reason(Throwable error) {
        return ((NutanixActionException) NutanixActionException.translateNutanixException(error)).getNutanixReason();
    }

    private static nutanix.v2.ApiException noStatus(Throwable cause) {
        nutanix.v2.ApiException error = new nutanix.v2.ApiException(0, "no response");
        error.initCause(cause);
        return error;
    }

    @Test
    void httpStatusesOfBothClientsAreTranslated() {
        assertEquals(NutanixFailureReason.UNAUTHORIZED, reason(new nutanix.v2.ApiException(401, "Unauthorized")));
        assertEquals(NutanixFailureReason.UNAUTHORIZED, reason(new nutanix.v3.ApiException(403, "Forbidden")));
        assertEquals(NutanixFailureReason.TIMEOUT, reason(new nutanix.v3.ApiException(408, "Timeout")));
        assertEquals(NutanixFailureReason.CONNECTION, reason(new nutanix.v2.ApiException(503, "Unavailable")));
        assertEquals(NutanixFailureReason.GENERIC, reason(new nutanix.v2.ApiException(404, "Not found")));

        ActionException unavailable = NutanixActionException.translateNutanixException(new nutanix.v2.ApiException(504, "Gateway"));
        assertFalse(unavailable.isCritical(), "a connection failure may be retried");
        assertEquals(ActionException.FailureReason.NESTED, unavailable.getReason());
        assertTrue(NutanixActionException.translateNutanixException(new nutanix.v2.ApiException(401, "")).isCritical());

        assertEquals(NutanixFailureReason.CONNECTION, ((NutanixActionException) NutanixActionException.translateNutanixHttpStatus(502, "")).getNutanixReason());
        assertEquals(NutanixFailureReason.GENERIC, ((NutanixActionException) NutanixActionException.translateNutanixHttpStatus(500, "")).getNutanixReason());
    }

    @Test
    void aCallWithoutResponseIsTranslatedByItsCause() {
        assertEquals(NutanixFailureReason.CONNECTION, reason(noStatus(new ConnectException("refused"))));
        assertEquals(NutanixFailureReason.TIMEOUT, reason(noStatus(new SocketTimeoutException("read"))));
        assertEquals(NutanixFailureReason.GENERIC, reason(new nutanix.v2.ApiException(0, "no cause")));
        assertEquals(NutanixFailureReason.CONNECTION, reason(new ConnectException("refused")));

        NutanixActionException translated = new NutanixActionException(NutanixFailureReason.ATTACH_DISK_FAILED);
        assertSame(translated, NutanixActionException.translateNutanixException(translated), "a translated failure keeps its reason");
    }

    @Test
    void taskFailuresTellAMacAddressConflict() {
        GetDtoErgonMetaResponseDTO conflict = new GetDtoErgonMetaResponseDTO();
        conflict.setErrorDetail("EXISTS: NIC with address 50:6b:8d:00:00:01 already exists");
        GetDtoErgonMetaResponseDTO other = new GetDtoErgonMetaResponseDTO();
        other.setErrorDetail("Not enough memory");

        assertEquals(NutanixFailureReason.MAC_ADDRESS_ALREADY_EXISTS,
                ((NutanixActionException) NutanixActionException.translateNutanixException(conflict, NutanixFailureReason.CREATE_VM_FAILED)).getNutanixReason());
        NutanixActionException failed = (NutanixActionException) NutanixActionException.translateNutanixException(other, NutanixFailureReason.CREATE_VM_FAILED);
        assertEquals(NutanixFailureReason.CREATE_VM_FAILED, failed.getNutanixReason());
        assertEquals("Not enough memory", failed.getMessage());
        assertEquals(NutanixFailureReason.GENERIC,
                ((NutanixActionException) NutanixActionException.translateNutanixException(new GetDtoErgonMetaResponseDTO(), null)).getNutanixReason());
    }
}
