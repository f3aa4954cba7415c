/*
 * Gathers the result of a ping exchange with a remote transporter and holds it in plain fields for
 * later reads. The base handler's accepted and completed callbacks mark the peer available. On
 * completion, the handler also copies the version, uuid, optional BIOS uuid, per-address
 * round-trip times and capability flags out of the status. Callers register host names with
 * candidate addresses, and these must be in place before completed runs, because ping stats only
 * update records that exist at that moment. getHostMetric then picks the fastest address for a
 * host. Certificates offered through addCertificates supply a fingerprint and a certificate from
 * the first one that encodes and hashes successfully.
 */
package com.ralvidex.nbr.controller.remote;

import com.company.product.api.plugin.features.transporter.model.CapabilityInfo;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.utils.HashUtils;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;

public class PingSessionHandler extends ExtendedIoHandler implements ICertifcateAware
{
    /**
     * One candidate address of a registered host together with the average round-trip time last
     * reported for it.
     */
    public static class HostRecord
    {
        private String host;
        private int rtt;
        
        HostRecord(String host)
        {
            this.host = host;
            // Integer.MAX_VALUE marks an address with no measurement yet, so any measured address
            // beats it in getHostMetric.
            this.rtt = Integer.MAX_VALUE;
        }
        
        public String getAddress()
        {
            return host;
        }

        public int getRtt()
        {
            return rtt;
        }
        
        public void setRtt(int rtt)
        {
            this.rtt = rtt;
        }
    }
    
    /**
     * Set to true by accepted or completed and never cleared in this class.
     */
    private boolean available;
    private String uuid;
    private String biosUuid;
    private String version;
    private String fingerprint;
    private CapabilityInfo capabilities;
    /**
     * Maps a host name to its candidate addresses; registerHost(host) can leave a name mapped to
     * an empty list.
     */
    private HashMap<String, ArrayList<HostRecord>> hosts = new HashMap<>();
    private X509Certificate certificate;
    
    public PingSessionHandler(String id)
    {
        super(id);
    }
    
    public boolean isAvailable()
    {
        return available;
    }
    
    public String getUuid()
    {
        return uuid;
    }
    
    public String getBiosUuid()
    {
        return biosUuid;
    }
    
    public String getVersion()
    {
        return version;
    }
    
    public String getFingerprint()
    {
        return fingerprint;
    }
    
    public CapabilityInfo getCapabilities()
    {
        return capabilities;
    }
    
    public X509Certificate getCertificate()
    {
        return certificate;
    }
    
    public HostRecord getHostMetric(String host)
    {
        // Returns null for an unregistered host, and also for a host whose list is empty, because
        // the loop never assigns best.
        if (false == hosts.containsKey(host)) return null;
        
        HostRecord best = null;
        ArrayList<HostRecord> metrics = hosts.get(host);
        for (HostRecord record : metrics)
        {
            // The strict comparison keeps the earliest record on ties: for RTTs 30, 12 and 12, the
            // first 12 record is returned. If nothing was measured, every record holds MAX_VALUE
            // and the first record wins.
            if (null != best && best.getRtt() <= record.getRtt()) continue;
            best = record;
        }
        
        return best;
    }
    
    public void registerHost(String host, String address)
    {
        if (false == hosts.containsKey(host))
        {
            hosts.put(host, new ArrayList<>());
        }
        
        // No duplicate check is made: registering the same address twice adds two records, and
        // completed updates both of them.
        hosts.get(host).add(new HostRecord(address));
    }

    /**
     * Creates the host entry without any address, so getHostMetric returns null for this host
     * until an address is added.
     */
    public void registerHost(String host)
    {
        if (false == hosts.containsKey(host))
        {
            hosts.put(host, new ArrayList<>());
        }
    }
    
    @Override
    public void accepted(PrimaryProtocol.Status status) throws ActionException
    {
        // The base handler runs first; if it throws, available keeps its previous value.
        super.accepted(status);
        
        available = true;
    }

    @Override
    public void completed(PrimaryProtocol.Status status) throws ActionException
    {
        super.completed(status);
        
        available = true;
        version = status.getVersion();
        uuid = status.getUuid();
        // When the status carries no BIOS uuid, any value from an earlier completion is kept.
        if (status.hasBiosUuid()) biosUuid = status.getBiosUuid();
        
        if (status.hasPing())
        {
            PrimaryProtocol.Status.PingStats ping = status.getPing();
            
            // Each stat is compared with every record of every host, so an address registered
            // under several host names receives the same RTT under each of them.
            for (int i = 0; i < ping.getStatsCount(); i++)
            {
                PrimaryProtocol.Status.PingStats.HostStat stat = ping.getStats(i);
                for (ArrayList<HostRecord> metrics : hosts.values())
                {
                    for (HostRecord record : metrics)
                    {
                        if (record.getAddress().equals(stat.getHost()))
                        {
                            // A stat whose host matches no record is ignored, and a later stat for
                            // the same address overwrites an earlier one.
                            record.setRtt(stat.getAverage());
                        }
                    }
                }
            }
        }
        
        // A fresh CapabilityInfo replaces the old one only when at least one capability is listed,
        // so flags never carry over between completions; an empty list leaves the previous object
        // or null in place.
        if (status.getCapabilitiesCount() > 0)
        {
            capabilities = new CapabilityInfo();
            
            for (PrimaryProtocol.Status.Capability cap : status.getCapabilitiesList())
            {
                // Capability values without a case here leave the capability info unchanged.
                switch (cap)
                {
                    case WINDOWS_OS:
                        capabilities.setOs("Windows");
                        break;
                    case LINUX_OS:
                        capabilities.setOs("Linux");
                        break;
                    case FREEBSD_OS:
                        // FreeBSD is reported as OS "Linux" with the FreeBSD flag set on top.
                        capabilities.setOs("Linux").setFreeBsd(true);
                        break;
                    case LOCAL_REPOSITORY:
                        capabilities.setRepositoryManagementSupport(true);
                        break;
                    case CIFS_REPOSITORY:
                        capabilities.setCifsShareSupport(true);
                        break;
                    case NFS_REPOSITORY:
                        capabilities.setNfsShareSupport(true);
                        break;
                    case ENCRYPTED_REPOSITORY:
                        capabilities.setRepositoryEncryptionSupport(true);
                        break;
                    case AWS_S3:
                        capabilities.setAwsS3Support(true);
                        break;
                    case HPE_CATALYST:
                        capabilities.setHpeStoreOnceCatalystSupport(true);
                        break;
                    case VMWARE_VDDK:
                        capabilities.setVmwarevSphereSupport(true);
                        break;
                    case VMWARE_VDDK60:
                    case VMWARE_VDDK67:
                        capabilities.setVmwarevSpherePre55Support(true);
                        break;
                    case FLR_WINDOWS:
                        capabilities.setWindowsGuestsRecoverySupport(true);
                        break;
                    case FLR_LINUX:
                        capabilities.setLinuxGuestsRecoverySupport(true);
                        break;
                    case FLASH_BOOT:
                        capabilities.setFlashVmBootSupport(true);
                        break;
                    // A single RAW_HOT_ADD capability turns on both the EC2 flag and the Nutanix
                    // flag.
                    case RAW_HOT_ADD:
                        capabilities.setAwsEc2Support(true);
                        capabilities.setNutanixSupport(true);
                        break;
                    case HYPERV_HOT_ADD:
                        capabilities.setMsHypervSupport(true);
                        break;
                    case JAVA_TRANSPORTER:
                        capabilities.setSaaSRepositorySupport(true);
                        break;
                    case OLR_AD:
                    case OLR_EXCHANGE:
                        capabilities.setOlrSupport(true);
                        break;
                    case PROXY_CONNECT:
                        capabilities.setDirectConnectSupport(true);
                        break;
                    case AZURE_BLOB:
                        capabilities.setAzureBlobSupport(true);
                        break;
                    case EXECUTE_COMMAND:
                        capabilities.setExecuteCommandSupport(true);
                        break;
                }
            }
        }
    }

    @Override
    public void addCertificates(X509Certificate[] certificates)
    {
        // The loop stops as soon as a fingerprint exists, so only the first certificate that can
        // be encoded and hashed is kept. Once a fingerprint is set, later calls change nothing.
        for (int i = 0; null == fingerprint && i < certificates.length; i++)
        {
            // An encoding or hashing failure skips that certificate, and the loop moves on to the
            // next one.
            try
            {
                // The fingerprint is computed over the whole encoded certificate as returned by
                // getEncoded.
                byte[] tbs = certificates[i].getEncoded();
                if (null != tbs)
                {
                    fingerprint = HashUtils.fingerprint(tbs, HashUtils.FingerprintType.TRANSPORTER);
                    certificate = certificates[i];
                }
            }
            catch (NoSuchAlgorithmException | CertificateEncodingException e) {}
        }
    }
}
