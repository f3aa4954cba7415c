/*
 * Wraps AWS host info as a transporter that exposes the instance id, locking and credential, and
 * suggests free block device names for the EC2 instance. getDeviceNameBuilder loads the instance,
 * collects the device names already mapped, and hands them with the virtualization type to
 * DeviceNameIterator. The iterator walks fixed name tables that are shared by all instances. It
 * skips every slot whose primary or alternate name is already taken.
 */
package com.ralvidex.nbr.controller.aws.utils;

import com.company.product.api.plugin.misc.Credential;
import com.company.product.api.plugin.misc.lock.LockException;
import com.company.product.api.plugin.plugins.aws.transporter.model.AwsTransporterHostInfo;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.Transporter;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import software.amazon.awssdk.services.ec2.model.Instance;
import software.amazon.awssdk.services.ec2.model.InstanceBlockDeviceMapping;

public class Ec2Transporter extends Transporter {
    public Ec2Transporter(AwsTransporterHostInfo info) {
        super(info);
    }

    public String getInstanceId() {
        // The constructor only accepts AwsTransporterHostInfo, so these casts rely on info keeping
        // that type.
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

    public DeviceNameIterator getDeviceNameBuilder(Ec2Service _ec2) throws ActionException {
        Instance me = Vm.newObject(this.getInstanceId(), _ec2);

        // A value other than "hvm" in any case, including null, selects the PV tables.
        String virtualizationType = me.virtualizationTypeAsString();

        return new DeviceNameIterator(
                me.blockDeviceMappings()
                        .stream()
                        .map(InstanceBlockDeviceMapping::deviceName)
                        .collect(Collectors.toList()),
                virtualizationType);
    }

    /**
     * Holds two names for the same slot, taken at one index from the primary and alternate tables.
     */
    public static class DeviceNamePair {
        private String primary;
        private String alternate;

        public DeviceNamePair(String primary, String alternate) {
            this.primary = primary;
            this.alternate = alternate;
        }

        public String getPrimary() {
            return this.primary;
        }

        public String getAlternate() {
            return this.alternate;
        }
    }

    public static class DeviceNameIterator implements Iterator<DeviceNamePair> {
        private static final String primaryPrefix = "/dev/sd";
        private static final String alternatePrefix = "/dev/xvd";

        /**
         * The tables are built once in the static block and shared by every iterator. Each primary
         * list matches its alternate list in length and index order.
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

            // skip /dev/sda1 -> /dev/sde15
            for (char c = 'f'; c <= 'z'; c++) {
                // All four tables start with the 21 bare names f through z.
                pvPrimaryDeviceNames.add("/dev/sd" + c);
                pvAlternateDeviceNames.add("/dev/xvd" + c);
                hvmPrimaryDeviceNames.add("/dev/sd" + c);
                hvmAlternateDeviceNames.add("/dev/xvd" + c);
            }

            for (char c = 'f'; c <= 'z'; c++) {
                for (int i = 1; i <= 15; i++) {
                    // Only PV gets 21 × 15 = 315 partition names, giving 336 entries in total.
                    pvPrimaryDeviceNames.add("/dev/sd" + c + i);
                    pvAlternateDeviceNames.add("/dev/xvd" + c + i);
                }
            }

            // skip /dev/xvdaa -> /dev/xvdbo
            for (char c = 'p'; c <= 'z'; c++) {
                // Both HVM tables receive the same /dev/xvd name here, 11 entries from p to z.
                hvmPrimaryDeviceNames.add("/dev/xvdb" + c);
                hvmAlternateDeviceNames.add("/dev/xvdb" + c);
            }

            for (char c = 'a'; c <= 'z'; c++) {
                // Adds 26 more, so the HVM tables hold 21 + 11 + 26 = 58 entries.
                hvmPrimaryDeviceNames.add("/dev/xvdc" + c);
                hvmAlternateDeviceNames.add("/dev/xvdc" + c);
            }
        }

        /**
         * Always points at a free slot or at maxDeviceName, because the constructor and next both
         * skip occupied slots.
         */
        private int position = 0;
        /**
         * Checked with contains. Names returned by next are not added, so the iterator does not
         * reserve them.
         */
        private List<String> occupied;

        private int maxDeviceName;

        private LinkedList<String> primaryDeviceNames;
        private LinkedList<String> alternativeDeviceNames;

        public DeviceNameIterator(List<String> occupied, String virtualizationType) {
            this.occupied = occupied;
            boolean isHvm = "hvm".equalsIgnoreCase(virtualizationType);
            primaryDeviceNames = isHvm ? hvmPrimaryDeviceNames : pvPrimaryDeviceNames;
            alternativeDeviceNames = isHvm ? hvmAlternateDeviceNames : pvAlternateDeviceNames;

            // 58 for HVM and 336 for PV.
            maxDeviceName = primaryDeviceNames.size();

            // For example, if occupied holds "/dev/xvdf", index 0 is skipped and the first pair
            // becomes /dev/sdg and /dev/xvdg.
            while (position < maxDeviceName && (occupied.contains(primaryDeviceNames.get(position))
                    || occupied.contains(alternativeDeviceNames.get(position)))) {
                position++;
            }
        }

        @Override
        public boolean hasNext() {
            return position < maxDeviceName;
        }

        @Override
        public DeviceNamePair next() {
            // There is no hasNext check here; past the end, LinkedList.get throws
            // IndexOutOfBoundsException.
            String primaryDevice = primaryDeviceNames.get(position);
            String alternateDevice = alternativeDeviceNames.get(position++);

            // Advances to the next free slot so hasNext reports whether another usable pair
            // exists.
            while (position < maxDeviceName && (occupied.contains(primaryDeviceNames.get(position))
                    || occupied.contains(alternativeDeviceNames.get(position)))) {
                position++;
            }

            return new DeviceNamePair(primaryDevice, alternateDevice);
        }

        @Override
        public void remove() {
            // not supported
        }
    }
}
