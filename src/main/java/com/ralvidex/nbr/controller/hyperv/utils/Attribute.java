/*
 * Supplies the Hyper-V attribute descriptor types and re-exposes four descriptor lists that are
 * defined in other classes. Every descriptor here is built by the base descriptor constructor, and
 * its `apiVersion` string is then assigned by each constructor down the class chain, so the
 * most-derived class sets the final value. The convenience constructors pass a single name as the
 * VM getter name, the VM setter name and the backup name.
 */
package com.ralvidex.nbr.controller.hyperv.utils;

import com.google.protobuf.MessageLiteOrBuilder;

import java.util.List;

public class Attribute extends com.ralvidex.nbr.controller.utils.Attribute{
    /**
     * These four fields hold references to the lists in the named classes, so they are the same
     * list objects under shorter names on this class.
     */
    public static final List<HypervAttributeDescriptor> VM_ONLY_ATTRIBUTES = VmOnlyAttribute.ATTRIBUTES;
    public static final List<HypervAttributeDescriptor> VM_SNAPSHOT_ATTRIBUTES = VmSnapshotAttribute.ATTRIBUTES;
    public static final List<HypervAttributeDescriptor> RESOURCE_ATTRIBUTES = ResourceAttribute.ATTRIBUTES;
    public static final List<HypervAttributeDescriptor> SETTING_ATTRIBUTES = SettingAttribute.ATTRIBUTES;

    /**
     * Base for every Hyper-V descriptor. It only adds the `virtualization/v2` API version and a
     * self-typed `setShouldRestore`; the version-specific subclasses below overwrite that version.
     */
    static
    class HypervAttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec extends MessageLiteOrBuilder> extends AttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec> {
        HypervAttributeDescriptor(String methodName) {
            // One name serves as getter, setter and backup name, and the attribute is not
            // fundamental.
            this(methodName, methodName, methodName, false);
        }

        HypervAttributeDescriptor(String methodName, boolean fundamental) {
            this(methodName, methodName, methodName, fundamental);
        }

        HypervAttributeDescriptor(String vmGetterName, String vmSetterName, String backupName, boolean fundamental) {
            super(vmGetterName, vmSetterName, backupName, fundamental);
            // Assigned after `super(...)` returns, so it replaces anything the base constructor
            // put in `apiVersion`; subclasses assign again after this.
            apiVersion = "virtualization/v2";
        }

        /**
         * Overridden so that a chained call such as `setShouldRestore(true)` returns the Hyper-V
         * descriptor type instead of the base type.
         */
        @Override
        public HypervAttributeDescriptor setShouldRestore(boolean value) {
            shouldRestore = value;
            return this;
        }
    }

    /**
     * Version-specific descriptors have no single-name constructor, so callers must always state
     * whether the attribute is fundamental.
     */
    static
    class Hyperv2012R2AttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec extends MessageLiteOrBuilder> extends HypervAttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec> {
        Hyperv2012R2AttributeDescriptor(String methodName, boolean fundamental) {
            this(methodName, methodName, methodName, fundamental);
        }

        Hyperv2012R2AttributeDescriptor(String vmGetterName, String vmSetterName, String backupName, boolean fundamental) {
            super(vmGetterName, vmSetterName, backupName, fundamental);
            // Example: `new Hyperv2012R2AttributeDescriptor("X", true)` delegates to the
            // four-argument form, then to the Hyper-V base, which sets `virtualization/v2`.
            // Control then returns here, and the value ends as `virtualization/v2.2012R2`.
            apiVersion = "virtualization/v2.2012R2";
        }
    }

    static
    class Hyperv2016AttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec extends MessageLiteOrBuilder> extends HypervAttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec> {
        Hyperv2016AttributeDescriptor(String methodName, boolean fundamental) {
            this(methodName, methodName, methodName, fundamental);
        }

        Hyperv2016AttributeDescriptor(String vmGetterName, String vmSetterName, String backupName, boolean fundamental) {
            super(vmGetterName, vmSetterName, backupName, fundamental);
            apiVersion = "virtualization/v2.2016";
        }
    }

    static
    class Hyperv2019AttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec extends MessageLiteOrBuilder> extends HypervAttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec> {
        Hyperv2019AttributeDescriptor(String methodName, boolean fundamental) {
            this(methodName, methodName, methodName, fundamental);
        }

        Hyperv2019AttributeDescriptor(String vmGetterName, String vmSetterName, String backupName, boolean fundamental) {
            super(vmGetterName, vmSetterName, backupName, fundamental);
            apiVersion = "virtualization/v2.2019";
        }
    }

    static
    class Hyperv20H1AttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec extends MessageLiteOrBuilder> extends HypervAttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec> {
        Hyperv20H1AttributeDescriptor(String methodName, boolean fundamental) {
            this(methodName, methodName, methodName, fundamental);
        }

        /**
         * Private, so code outside `Attribute` can only use the two-argument form, where getter,
         * setter and backup names are all equal.
         */
        private Hyperv20H1AttributeDescriptor(String vmGetterName, String vmSetterName, String backupName, boolean fundamental) {
            super(vmGetterName, vmSetterName, backupName, fundamental);
            apiVersion = "virtualization/v2.2020H1";
        }
    }

    static
    class Hyperv2022AttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec extends MessageLiteOrBuilder> extends HypervAttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec> {
        Hyperv2022AttributeDescriptor(String methodName, boolean fundamental) {
            this(methodName, methodName, methodName, fundamental);
        }

        Hyperv2022AttributeDescriptor(String vmGetterName, String vmSetterName, String backupName, boolean fundamental) {
            super(vmGetterName, vmSetterName, backupName, fundamental);
            apiVersion = "virtualization/v2.2022";
        }
    }
}
