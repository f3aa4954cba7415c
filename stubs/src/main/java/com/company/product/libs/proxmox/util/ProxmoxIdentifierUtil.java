// Stand-in for the maker's Proxmox client library.
package com.company.product.libs.proxmox.util;

/**
 * A VM identifier is "&lt;vmid&gt;:&lt;SMBIOS uuid&gt;": unique in time (the uuid) and addressable
 * (the numeric VM id).
 */
public final class ProxmoxIdentifierUtil {
    private static final String SEPARATOR = ":";

    private ProxmoxIdentifierUtil() {
    }

    public static String buildIdentifier(long vmId, String smbiosUuid) {
        return vmId + SEPARATOR + smbiosUuid;
    }

    public static String getVmId(String identifier) {
        if (null == identifier) {
            return null;
        }
        int index = identifier.indexOf(SEPARATOR);
        return index < 0 ? identifier : identifier.substring(0, index);
    }

    public static Long getVmIdAsLong(String identifier) {
        String vmId = getVmId(identifier);
        return null == vmId ? null : Long.valueOf(vmId);
    }
}
