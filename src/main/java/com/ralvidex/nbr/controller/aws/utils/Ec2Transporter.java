/*
 * Lets the controller treat an EC2 host as a Transporter by passing instance id, locking and
 * credential calls through to the AWS host info it wraps. getDeviceNameBuilder looks up that
 * instance, gathers the device names of its block device mappings and gives them, with the
 * instance's virtualization type, to DeviceNameIterator. The iterator walks a fixed table of name
 * pairs and yields only pairs where neither the /dev/sd nor the /dev/xvd form is already taken.
 */
package com.ralvidex.nbr.controller.aws.utils;

import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.InstanceBlockDeviceMapping;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.api.plugin.misc.lock.LockException;
import com.company.product.api.plugin.plugins.aws.transporter.model.AwsTransporterHostInfo;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.Transporter;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

public class Ec2Transporter extends Transporter {

  /**
   * The constructor takes only AwsTransporterHostInfo, which is what lets each getter below cast
   * the inherited info field to that type.
   */
  public Ec2Transporter(final AwsTransporterHostInfo info) {
    super(info);
  }

  public String getInstanceId() {
    return ((AwsTransporterHostInfo)info).getInstanceId();
  }

  public void lock() throws LockException {
    ((AwsTransporterHostInfo)info).lock();
  }

  public void unlock() {
    ((AwsTransporterHostInfo)info).unlock();
  }

  public Credential getCredential() {
    return ((AwsTransporterHostInfo)info).getCredential();
  }
  
  /**
   * The occupied list is collected once here, so volumes attached after this call are not excluded
   * by the returned iterator.
   */
  public DeviceNameIterator getDeviceNameBuilder(final Ec2Service service) throws ActionException {
    final Instance me = Vm.newObject(getInstanceId(), service);
    final String virtualizationType = me.getVirtualizationType();
    return new DeviceNameIterator(me.getBlockDeviceMappings().stream().map(InstanceBlockDeviceMapping::getDeviceName).collect(Collectors.toList()), virtualizationType);
  }
  
  public static class DeviceNamePair {
    
    private String primary;
    private String alternate;
    
    public DeviceNamePair(final String primary, final String alternate) {
      this.primary = primary;
      this.alternate = alternate;
    }
    
    public String getPrimary() {
      return primary;
    }
    
    public String getAlternate() {
      return alternate;
    }
    
  }
  
  /**
   * Yields free device-name pairs in a fixed order, skipping names whose primary or alternate form
   * the instance already uses. Call hasNext() first: next() past the end fails inside LinkedList.get.
   */
  public static class DeviceNameIterator implements Iterator<DeviceNamePair> {

    private final static String primaryPrefix = "/dev/sd";
    private final static String alternatePrefix = "/dev/xvd";

    /**
     * These tables are built once per class and shared by every iterator without being changed;
     * each primary list lines up with its alternate list by index, so position i is the same slot
     * in both forms.
     */
    private static LinkedList<String> pvPrimaryDeviceNames = null;
    private static LinkedList<String> pvAlternateDeviceNames;
    private static LinkedList<String> hvmPrimaryDeviceNames;
    private static LinkedList<String> hvmAlternateDeviceNames;
    static {
      pvPrimaryDeviceNames = new LinkedList<>();
      pvAlternateDeviceNames = new LinkedList<>();
      hvmPrimaryDeviceNames = new LinkedList<>();
      hvmAlternateDeviceNames = new LinkedList<>();      
      
      // Both kinds get the 21 single-letter names f through z, such as /dev/sdf and /dev/xvdf.
      for (char c = 'f'; c <= 'z'; c++) {
        pvPrimaryDeviceNames.add(primaryPrefix + c);
        pvAlternateDeviceNames.add(alternatePrefix + c);
        
        hvmPrimaryDeviceNames.add(primaryPrefix + c);
        hvmAlternateDeviceNames.add(alternatePrefix + c);
      }
      // Only paravirtual gets the numbered names f1 to z15, giving 21 + 315 = 336 entries.
      for (char c = 'f'; c <= 'z'; c++) {
        for (int i = 1; i <= 15; i++) {
          pvPrimaryDeviceNames.add(primaryPrefix + c + i);
          pvAlternateDeviceNames.add(alternatePrefix + c + i);
        }
      }
      
      // HVM adds xvdbp to xvdbz (11) and xvdca to xvdcz (26), with the same string in both lists,
      // giving 21 + 11 + 26 = 58 entries.
      for (char c = 'p'; c <= 'z'; c++) {
        hvmPrimaryDeviceNames.add(alternatePrefix + "b" + c);
        hvmAlternateDeviceNames.add(alternatePrefix + "b" + c);            
      }
      for (char c = 'a'; c <= 'z'; c++) {
        hvmPrimaryDeviceNames.add(alternatePrefix + "c" + c);
        hvmAlternateDeviceNames.add(alternatePrefix + "c" + c);            
      }
    }

    private int maxDeviceName;
    private LinkedList<String> primaryDeviceNames;
    private LinkedList<String> alternativeDeviceNames;
    /**
     * Holds the index of the next free slot, or maxDeviceName once no free slot is left.
     */
    private int position = 0;
    private List<String> occupied;

    public DeviceNameIterator(final List<String> occupied, final String virtualizationType) {
      this.occupied = occupied;
      // The match ignores case, so "HVM" picks the hvm tables, while any other value, null
      // included, falls back to paravirtual.
      final boolean isHvm = "hvm".equalsIgnoreCase(virtualizationType);
      primaryDeviceNames = isHvm ? hvmPrimaryDeviceNames : pvPrimaryDeviceNames;
      alternativeDeviceNames = isHvm ? hvmAlternateDeviceNames : pvAlternateDeviceNames;
      
      // For example, with occupied [/dev/sda1, /dev/xvdf], slot 0 is skipped because its alternate
      // is taken, so the first pair is /dev/sdg and /dev/xvdg.
      maxDeviceName = primaryDeviceNames.size();      
      // skip device names already attached to the instance
      while (position < maxDeviceName && (occupied.contains(primaryDeviceNames.get(position))
          || occupied.contains(alternativeDeviceNames.get(position)))) {
        ++position;
      }
    }

    @Override
    public boolean hasNext() {
      return position < maxDeviceName;
    }

    @Override
    public DeviceNamePair next() {
      final String primaryDevice = primaryDeviceNames.get(position);
      final String alternateDevice = alternativeDeviceNames.get(position++);
      // Advancing past occupied slots after each take keeps hasNext() exact; names handed out are
      // not added to occupied.
      while (position < maxDeviceName && (occupied.contains(primaryDeviceNames.get(position))
          || occupied.contains(alternativeDeviceNames.get(position)))) {
        ++position;
      }
      return new DeviceNamePair(primaryDevice, alternateDevice);
    }

    @Override
    public void remove() {
    }
  }



}
