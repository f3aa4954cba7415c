/*
 * Gathers directory node and property results from remote status messages. Both callbacks parse
 * the status's OLR part into state kept across calls: the helper string, a growing node list,
 * object-detail properties and the latest total. Only progress notifies the optional listener,
 * using the external count plus the node count; completed parses without notifying.
 */
package com.ralvidex.nbr.controller.backup.olr.remote;

import com.company.product.api.plugin.misc.progress.ItemProgressListener;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.protocol.OlrProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;

import java.util.ArrayList;
import java.util.List;

public class OlrMsAdSessionHandler
        extends ExtendedIoHandler
{
    private ItemProgressListener progress;

    private int externalItemsCount;

    private String helper;

    /**
     * Both constructors create this list empty, and every status that carries nodes appends to it.
     */
    private List<OlrProtocol.ADNode> adNodes;

    /**
     * Stays null until the first status that carries an object detail.
     */
    private List<OlrProtocol.ADNamedProperty> adObjDetail;

    private long total;

    public OlrMsAdSessionHandler(String id){
        super(id);
        this.progress = null;
        this.adNodes = new ArrayList<>();
    }

    public OlrMsAdSessionHandler(
            String id,
            ItemProgressListener progress){
        super(id);
        this.progress = progress;
        this.adNodes = new ArrayList<>();
    }

    public void setExternalItemsCount(int count){
        this.externalItemsCount = count;
    }

    public String getHelper(){
        return this.helper;
    }

    public List<OlrProtocol.ADNode> getNodes(){
        return this.adNodes;
    }

    public List<OlrProtocol.ADNamedProperty> getObjDetail(){
        return this.adObjDetail;
    }

    public long getTotal(){
        return this.total;
    }

    /**
     * An empty helper keeps the previous value, and total is replaced only when the status carries
     * one.
     */
    private void parseOlr(PrimaryProtocol.Status.OlrResults olr){
        if( false == olr.getHelper().isEmpty() ){
            this.helper = olr.getHelper();
        }

        if( olr.getAdNodesCount() > 0 ){
            this.adNodes.addAll(olr.getAdNodesList());
        }

        if( olr.getAdObjDetailCount() > 0 ){
            if( null == this.adObjDetail ) {
                this.adObjDetail = new ArrayList<>();
            }

            // Only the first object detail of a status is read, and its properties are appended to
            // the ones already held.
            OlrProtocol.ADObjDetail detail = olr.getAdObjDetailList().get(0);
            this.adObjDetail.addAll(detail.getPropertiesList());
        }

        if( olr.hasTotal() ){
            this.total = olr.getTotal();
        }
    }

    @Override
    public void completed(PrimaryProtocol.Status status)
            throws ActionException{
        super.completed(status);
        if( status.hasOlr() ){
            parseOlr(status.getOlr());
        }
    }

    @Override
    public void progress(PrimaryProtocol.Status status)
            throws ActionException{
        super.progress(status);
        if( status.hasOlr() ){
            parseOlr(status.getOlr());
        }

        if( null == this.progress ){
            return;
        }

        if( status.getProgress() <= 0 ){
            return;
        }

        // Example: externalItemsCount 2 and 40 nodes report 42, but only when a listener was given
        // and the status progress is positive.
        int total = this.externalItemsCount;
        if( null != this.adNodes ){
            total += this.adNodes.size();
        }

        this.progress.update(total, status.getProgress());
    }
}
