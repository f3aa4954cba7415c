/*
 * Wraps a TransporterHostInfo and mostly passes its connection, credential, port range, logging
 * and role values straight through. It adds two behaviors of its own. A preferred address, when
 * set, overrides the configured host returned by getHost. The sign method signs a request with the
 * info's key in the transporter signature style, and leaves the request untouched when no key is
 * configured.
 */
package com.ralvidex.nbr.controller.remote;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.utils.ProtobufRequestUtils;

public class Transporter
{
    protected TransporterHostInfo info;
    /**
     * Null until setPreferedAddress is called; setting it back to null makes getHost return the
     * configured host again.
     */
    protected String preferedAddress;
    
    public Transporter(TransporterHostInfo info)
    {
        this.info = info;
    }
        
    public TransporterHostInfo getInfo()
    {
        return info;
    }
    
    public String getName()
    {
        return info.getName();
    }
        
    public String getHost()
    {
        // The preferred address takes precedence over the host stored in the info.
        if (null != preferedAddress) return preferedAddress;
        return info.getHost();
    }
    
    public boolean isRemoteResolution()
    {
        return info.isRemoteResolution();
    }
    
    public Integer getPort()
    {
        return info.getPort();
    }
    
    public int getDataPortRangeStart()
    {
        return info.getDataPortRangeStart();
    }
    
    public int getDataPortRangeEnd()
    {
        return info.getDataPortRangeEnd();
    }
    
    public String getUsername()
    {
        return info.getUsername();
    }
        
    public String getPassword()
    {
        return info.getPassword();
    }
    
    public char[] getPrivateKey()
    {
        return info.getPrivateKey();
    }
        
    public String getKeyPassword()
    {
        return info.getKeyPassword();
    }
    
    public byte[] getKey()
    {
        return info.getKey();
    }
    
    public byte[] getFingerprint()
    {
        return info.getFingerprint();
    }

    public TransporterConstants.LOGGING_LEVEL getLoggingLevel()
    {
        return info.getLoggingLevel();
    }
    
    public NotificationService.JOB_ROLE getRole()
    {
        return info.getRole();
    }
    
    public Integer getSshPort()
    {
        return info.getSshPort();
    }
    
    public void setPreferedAddress(String address)
    {
        this.preferedAddress = address;
    }
    
    public void sign(PrimaryProtocol.Request.Builder request) throws ActionException
    {
        // With no key configured, the request is sent unsigned and no error is raised.
        if (null == info.getKey()) return;
        // The key is read from the info again on this line rather than reused from the null check
        // above.
        ProtobufRequestUtils.signRequest(PrimaryProtocolExtender.SignatureStyle.TRANSPORTER_SIGNATURE, request, info.getKey());
    }
}
