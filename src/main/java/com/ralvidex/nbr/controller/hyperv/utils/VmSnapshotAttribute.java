/*
 * Builds one ordered table of descriptors that pair fields of Msvm_VirtualSystemSettingData with
 * fields of HypervBackup.Vm.Config, giving hooks for backup, comparison, restore and replication
 * of a VM's settings. Six private builder methods each return a fixed-size list for one group of
 * fields, and the ATTRIBUTES initializer flattens them into a single list when the class loads.
 * Most entries use the descriptor's inherited behaviour. Anonymous subclasses override selected
 * hooks: for array or list fields, for BigInteger fields stored as strings, for identity fields
 * written only on full restore, and for a BIOS GUID passed through StringUtils.patchBiosGuid.
 */
package com.ralvidex.nbr.controller.hyperv.utils;

import com.ralvidex.nbr.controller.hyperv.backup.remote.protocol.HypervBackup;

import intel.management.wsman.core.model.hyperv.Msvm_VirtualSystemSettingData;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Describes the relationship between the fields of Msvm_VirtualSystemSettingData and backup.
 */
final class VmSnapshotAttribute {
    /**
     * Concatenation order is fixed: all-version attributes first, then each newer Hyper-V
     * generation, so the order of build calls here sets the order consumers iterate in.
     */
    public static final List<Attribute.HypervAttributeDescriptor> ATTRIBUTES = Stream.of(
            buildDefaultAttributes(),
            buildHyperv2012Attributes(),
            buildHyperv2016Attributes(),
            buildHyperv2019Attributes(),
            buildHyperv20H1Attributes(),
            buildHyperv2022Attributes())
            .flatMap(Collection::stream).collect(Collectors.toList());


    /**
     * The constructor throws as well as being private, so even a reflective call cannot produce an
     * instance; the class is used only through its static ATTRIBUTES list.
     */
    private VmSnapshotAttribute() {
        throw new UnsupportedOperationException("VmSnapshotAttribute is utility class. The construction is not allow");
    }

    /**
     * Build attributes for all versions.
     *
     * @return attributes
     */
    private static List<Attribute.HypervAttributeDescriptor> buildDefaultAttributes() {
        // Arrays.asList over a raw array gives a fixed-size list backed by that array; it only
        // needs to be readable, because the ATTRIBUTES initializer copies its elements into a new
        // list. The same pattern is used in all five other builders.
        return Arrays.asList(new Attribute.HypervAttributeDescriptor[]{
                new Attribute.HypervAttributeDescriptor<>("Version", true),
                new Attribute.HypervAttributeDescriptor<String, Msvm_VirtualSystemSettingData, String, HypervBackup.Vm.Config.Builder>(
                        "VirtualSystemIdentifier") {
                    // For VirtualSystemIdentifier, replication from a backup always writes the
                    // stored identifier, while restore below writes it only on a full restore.
                    @Override
                    public void replicateFromBackup(String val, Msvm_VirtualSystemSettingData spec,
                            com.ralvidex.nbr.controller.utils.Attribute.OperationTicket ticket) {
                        spec.setVirtualSystemIdentifier(val);
                    }

                    @Override
                    public void restore(String val, Msvm_VirtualSystemSettingData spec,
                            com.ralvidex.nbr.controller.utils.Attribute.OperationTicket ticket) {
                        // When the ticket is not a full restore, the spec keeps whatever
                        // VirtualSystemIdentifier it already has, so a partial restore never
                        // overwrites this identifier with the backed-up one.
                        if (ticket.isFullRestore()) {
                            spec.setVirtualSystemIdentifier(val);
                        }
                    }
                },
                new Attribute.HypervAttributeDescriptor<String, Msvm_VirtualSystemSettingData, String, HypervBackup.Vm.Config.Builder>(
                        "BIOSGUID", "BIOSGUID", "BiosGuid", true) {
                    // BIOSGUID overrides three write paths, replicateFromBackup, restore and
                    // replicate, and every one routes the value through StringUtils.patchBiosGuid,
                    // so the spec never receives the raw backed-up string.
                    @Override
                    public void replicateFromBackup(String val, Msvm_VirtualSystemSettingData spec,
                            com.ralvidex.nbr.controller.utils.Attribute.OperationTicket ticket) {
                        // Unlike restore below, this path is unconditional: replicating from a
                        // backup writes the patched GUID whatever the ticket says.
                        spec.setBIOSGUID(StringUtils.patchBiosGuid(val));
                    }

                    @Override
                    public void restore(String val, Msvm_VirtualSystemSettingData spec,
                            com.ralvidex.nbr.controller.utils.Attribute.OperationTicket ticket) {
                        // As with VirtualSystemIdentifier, a partial restore leaves the existing
                        // BIOSGUID in place, and only a full restore writes the patched backed-up
                        // value.
                        if (ticket.isFullRestore()) {
                            spec.setBIOSGUID(StringUtils.patchBiosGuid(val));
                        }
                    }

                    // Plain replication also patches the GUID, so both replication paths and full
                    // restore put the same transformed value into the spec.
                    @Override
                    public void replicate(String val, Msvm_VirtualSystemSettingData spec,
                            com.ralvidex.nbr.controller.utils.Attribute.OperationTicket ticket) {
                        spec.setBIOSGUID(StringUtils.patchBiosGuid(val));
                    }
                },
                new Attribute.HypervAttributeDescriptor<String, Msvm_VirtualSystemSettingData, String, HypervBackup.Vm.Config.Builder>(
                        "BIOSSerialNumber", "BIOSSerialNumber", "BiosSerialNumber", true) {
                    // BIOSSerialNumber follows the same pattern as the identifiers above, with no
                    // transformation: it is always copied on replication from a backup and copied
                    // on restore only when the ticket marks a full restore.
                    @Override
                    public void replicateFromBackup(String val, Msvm_VirtualSystemSettingData spec,
                            com.ralvidex.nbr.controller.utils.Attribute.OperationTicket ticket) {
                        spec.setBIOSSerialNumber(val);
                    }

                    @Override
                    public void restore(String val, Msvm_VirtualSystemSettingData spec,
                            com.ralvidex.nbr.controller.utils.Attribute.OperationTicket ticket) {
                        if (ticket.isFullRestore()) {
                            spec.setBIOSSerialNumber(val);
                        }
                    }
                },
                new Attribute.HypervAttributeDescriptor<String, Msvm_VirtualSystemSettingData, String, HypervBackup.Vm.Config.Builder>(
                        "BaseBoardSerialNumber", true) {
                    // BaseBoardSerialNumber uses the two-argument constructor, unlike the BIOS
                    // entries, but keeps the same split between unconditional replication from a
                    // backup and restore gated on isFullRestore.
                    @Override
                    public void replicateFromBackup(String val, Msvm_VirtualSystemSettingData spec,
                            com.ralvidex.nbr.controller.utils.Attribute.OperationTicket ticket) {
                        spec.setBaseBoardSerialNumber(val);
                    }

                    @Override
                    public void restore(String val, Msvm_VirtualSystemSettingData spec,
                            com.ralvidex.nbr.controller.utils.Attribute.OperationTicket ticket) {
                        if (ticket.isFullRestore()) {
                            spec.setBaseBoardSerialNumber(val);
                        }
                    }
                },
                new Attribute.HypervAttributeDescriptor<String, Msvm_VirtualSystemSettingData, String, HypervBackup.Vm.Config.Builder>(
                        "ChassisSerialNumber", true) {
                    // ChassisSerialNumber repeats the rule: always copied when replicating from a
                    // backup, copied on restore only for a full restore.
                    @Override
                    public void replicateFromBackup(String val, Msvm_VirtualSystemSettingData spec,
                            com.ralvidex.nbr.controller.utils.Attribute.OperationTicket ticket) {
                        spec.setChassisSerialNumber(val);
                    }

                    @Override
                    public void restore(String val, Msvm_VirtualSystemSettingData spec,
                            com.ralvidex.nbr.controller.utils.Attribute.OperationTicket ticket) {
                        if (ticket.isFullRestore()) {
                            spec.setChassisSerialNumber(val);
                        }
                    }
                },

                new Attribute.HypervAttributeDescriptor<String, Msvm_VirtualSystemSettingData, String, HypervBackup.Vm.Config.Builder>(
                        "ChassisAssetTag", true) {
                    // ChassisAssetTag keeps the same split; with the entries above it makes up the
                    // group of identity-like fields that a partial restore leaves untouched.
                    @Override
                    public void replicateFromBackup(String val, Msvm_VirtualSystemSettingData spec,
                            com.ralvidex.nbr.controller.utils.Attribute.OperationTicket ticket) {
                        spec.setChassisAssetTag(val);
                    }

                    @Override
                    public void restore(String val, Msvm_VirtualSystemSettingData spec,
                            com.ralvidex.nbr.controller.utils.Attribute.OperationTicket ticket) {
                        if (ticket.isFullRestore()) {
                            spec.setChassisAssetTag(val);
                        }
                    }
                },
                new Attribute.HypervAttributeDescriptor<>("ConfigurationDataRoot")
                        .setShouldRestore(false),
                new Attribute.HypervAttributeDescriptor<>("SnapshotDataRoot")
                        .setShouldRestore(false),
                new Attribute.HypervAttributeDescriptor<>("SuspendDataRoot")
                        .setShouldRestore(false),
                new Attribute.HypervAttributeDescriptor<>("SwapFileDataRoot")
                        .setShouldRestore(false),
                new Attribute.HypervAttributeDescriptor<>("LogDataRoot")
                        .setShouldRestore(false),
                new Attribute.HypervAttributeDescriptor<>("RecoveryFile")
                        .setShouldRestore(false),
                new Attribute.HypervAttributeDescriptor<>("AdditionalRecoveryInformation")
                        .setShouldRestore(false),
                new Attribute.HypervAttributeDescriptor<String[], Msvm_VirtualSystemSettingData, List<String>, HypervBackup.Vm.Config.Builder>(
                        "Notes", true) {
                    // Notes is a String[] on the live spec but a List<String> in the backup, so
                    // both comparisons and both copy directions are overridden to convert between
                    // the two forms.
                    @Override
                    public boolean equals(String[] val1, String[] val2,
                            com.ralvidex.nbr.controller.utils.Attribute.OperationTicket ticket) {
                        return Arrays.equals(val1, val2);
                    }

                    // val1.toArray() returns an Object[], and Arrays.equals(Object[], Object[])
                    // compares element by element with equals, so a list ["a","b"] matches a
                    // String[] {"a","b"} even though the array types differ; a null val1 would
                    // throw before the comparison.
                    @Override
                    public boolean backupEquals(List<String> val1, String[] val2,
                            com.ralvidex.nbr.controller.utils.Attribute.OperationTicket ticket) {
                        return Arrays.equals(val1.toArray(), val2);
                    }

                    // Each element is appended in array order through addNotes, so the backup list
                    // keeps the spec's ordering, which backupEquals then relies on for its
                    // element-wise match. A null array would throw here.
                    @Override
                    public void backup(String[] val, HypervBackup.Vm.Config.Builder builder,
                            com.ralvidex.nbr.controller.utils.Attribute.OperationTicket ticket) {
                        for (String s : val) {
                            builder.addNotes(s);
                        }
                    }

                    // Passing new String[0] lets toArray allocate a correctly typed array of the
                    // list's size; an empty backup list yields an empty Notes array rather than
                    // null.
                    @Override
                    public void restore(List<String> val, Msvm_VirtualSystemSettingData spec,
                            com.ralvidex.nbr.controller.utils.Attribute.OperationTicket ticket) {
                        spec.setNotes(val.toArray(new String[0]));
                    }
                },
                new Attribute.HypervAttributeDescriptor<Integer[], Msvm_VirtualSystemSettingData, List<Integer>, HypervBackup.Vm.Config.Builder>(
                        "BootOrder", true) {
                    // BootOrder uses the same array-versus-list handling as Notes, but with
                    // Integer elements, so the order of boot devices survives the round trip
                    // element for element.
                    @Override
                    public boolean equals(Integer[] val1, Integer[] val2,
                            com.ralvidex.nbr.controller.utils.Attribute.OperationTicket ticket) {
                        return Arrays.equals(val1, val2);
                    }

                    @Override
                    public boolean backupEquals(List<Integer> val1, Integer[] val2,
                            com.ralvidex.nbr.controller.utils.Attribute.OperationTicket ticket) {
                        // The list is boxed Integers, so toArray gives Integer objects and
                        // Arrays.equals compares them with Integer.equals; for example [2, 1]
                        // matches {2, 1} but not {1, 2}, because the comparison is positional.
                        return Arrays.equals(val1.toArray(), val2);
                    }

                    // Each Integer is passed to addBootOrder in sequence; a null element would be
                    // handed to the builder as is.
                    @Override
                    public void backup(Integer[] val, HypervBackup.Vm.Config.Builder builder,
                            com.ralvidex.nbr.controller.utils.Attribute.OperationTicket ticket) {
                        for (Integer integer : val) {
                            builder.addBootOrder(integer);
                        }
                    }

                    @Override
                    public void restore(List<Integer> val, Msvm_VirtualSystemSettingData spec,
                            com.ralvidex.nbr.controller.utils.Attribute.OperationTicket ticket) {
                        // The restored array has the list's length and order, so a backup of [2,
                        // 1] sets BootOrder to {2, 1}.
                        spec.setBootOrder(val.toArray(new Integer[0]));
                    }
                },
                new Attribute.HypervAttributeDescriptor<>("BIOSNumLock", "BIOSNumLock", "BiosNumLock", true),
                new Attribute.HypervAttributeDescriptor<>("AllowReducedFcRedundancy", true),
                new Attribute.HypervAttributeDescriptor<>("VirtualNumaEnabled", true),
                new Attribute.HypervAttributeDescriptor<>("DebugPortEnabled", true),
                new Attribute.HypervAttributeDescriptor<>("DebugChannelId", true),
                new Attribute.HypervAttributeDescriptor<>("DebugPort", true)
        });
    }

    /**
     * Build attributes with minimal support 2012 R2
     *
     * @return attributes
     */
    private static List<Attribute.HypervAttributeDescriptor> buildHyperv2012Attributes() {
        // These entries are built with Hyperv2012R2AttributeDescriptor rather than the base
        // descriptor, so they are kept apart from the all-version group while sharing the same
        // list element type.
        return Arrays.asList(new Attribute.HypervAttributeDescriptor[]{
                new Attribute.Hyperv2012R2AttributeDescriptor<Integer, Msvm_VirtualSystemSettingData, Integer, HypervBackup.Vm.Config.Builder>(
                        "NetworkBootPreferredProtocol", true) {
                    // Replication writes NetworkBootPreferredProtocol only when the spec reports a
                    // subtype other than the literal checked below; in every other case the spec's
                    // current value is left alone.
                    @Override
                    public void replicate(Integer val, Msvm_VirtualSystemSettingData spec,
                            com.ralvidex.nbr.controller.utils.Attribute.OperationTicket ticket) {
                        // The explicit null check matters: a literal's equals(null) is false, so
                        // without it a spec with no subtype would pass the test and receive the
                        // value. With it, a null subtype skips the write, as does the literal
                        // itself.
                        if (null != spec.getVirtualSystemSubType() && !"Microsoft:Hyper-V:SubType:1".equals(
                                spec.getVirtualSystemSubType())) {
                            spec.setNetworkBootPreferredProtocol(val);
                        }
                    }
                },
                new Attribute.Hyperv2012R2AttributeDescriptor<>("PauseAfterBootFailure", true),
                new Attribute.Hyperv2012R2AttributeDescriptor<>("SecureBootEnabled", true),
                new Attribute.Hyperv2012R2AttributeDescriptor<BigInteger, Msvm_VirtualSystemSettingData, String, HypervBackup.Vm.Config.Builder>(
                        "LowMmioGapSize", true) {
                    // LowMmioGapSize is a BigInteger on the spec but a decimal string in the
                    // backup, so comparison, backup and restore all convert between the two.
                    @Override
                    public boolean backupEquals(String val1, BigInteger val2,
                            com.ralvidex.nbr.controller.utils.Attribute.OperationTicket ticket) {
                        // The stored string is parsed and compared numerically, so "04096" and
                        // "4096" both match a live value of 4096; an empty or non-numeric string
                        // makes the BigInteger constructor throw NumberFormatException instead of
                        // returning false.
                        return new BigInteger(val1).compareTo(val2) == 0;
                    }

                    // BigInteger.toString writes plain base-10 digits with a leading minus only
                    // for negatives, which is the form the parsing in backupEquals and restore
                    // reads back.
                    @Override
                    public void backup(BigInteger val, HypervBackup.Vm.Config.Builder builder,
                            com.ralvidex.nbr.controller.utils.Attribute.OperationTicket ticket) {
                        builder.setLowMmioGapSize(val.toString());
                    }

                    @Override
                    public void restore(String val, Msvm_VirtualSystemSettingData spec,
                            com.ralvidex.nbr.controller.utils.Attribute.OperationTicket ticket) {
                        // Parsing happens on every restore, so a malformed stored string fails the
                        // restore with NumberFormatException rather than leaving the field unset.
                        spec.setLowMmioGapSize(new BigInteger(val));
                    }
                }
        });
    }

    /**
     * Build attributes with minimal support 2016
     *
     * @return attributes
     */
    private static List<Attribute.HypervAttributeDescriptor> buildHyperv2016Attributes() {
        // Built with Hyperv2016AttributeDescriptor; only HighMmioGapSize needs overrides, and the
        // other five entries use the inherited behaviour.
        return Arrays.asList(new Attribute.HypervAttributeDescriptor[]{
                new Attribute.Hyperv2016AttributeDescriptor<BigInteger, Msvm_VirtualSystemSettingData, String, HypervBackup.Vm.Config.Builder>(
                        "HighMmioGapSize", true) {
                    // HighMmioGapSize gets the same BigInteger-to-decimal-string treatment as
                    // LowMmioGapSize, written through setHighMmioGapSize.
                    @Override
                    public void backup(BigInteger val, HypervBackup.Vm.Config.Builder builder,
                            com.ralvidex.nbr.controller.utils.Attribute.OperationTicket ticket) {
                        builder.setHighMmioGapSize(val.toString());
                    }

                    // Numeric comparison of the parsed string with the live value; as with the low
                    // gap, an unparsable string throws instead of being reported as unequal.
                    @Override
                    public boolean backupEquals(String val1, BigInteger val2,
                            com.ralvidex.nbr.controller.utils.Attribute.OperationTicket ticket) {
                        return new BigInteger(val1).compareTo(val2) == 0;
                    }

                    @Override
                    public void restore(String val, Msvm_VirtualSystemSettingData spec,
                            com.ralvidex.nbr.controller.utils.Attribute.OperationTicket ticket) {
                        spec.setHighMmioGapSize(new BigInteger(val));
                    }
                },
                new Attribute.Hyperv2016AttributeDescriptor<>("UserSnapshotType", true),
                new Attribute.Hyperv2016AttributeDescriptor<>("LockOnDisconnect", true),
                new Attribute.Hyperv2016AttributeDescriptor<>("SecureBootTemplateId", true),
                new Attribute.Hyperv2016AttributeDescriptor<>("ConsoleMode", true),
                new Attribute.Hyperv2016AttributeDescriptor<>("GuestControlledCacheTypes", true)
        });
    }

    /**
     * Build attributes with minimal support 2019
     *
     * @return attributes
     */
    private static List<Attribute.HypervAttributeDescriptor> buildHyperv2019Attributes() {
        // Every entry here uses Hyperv2019AttributeDescriptor with no overrides; the two
        // guest-state location entries pass false to the constructor where the others pass true,
        // and are also chained through setShouldRestore(false).
        return Arrays.asList(new Attribute.HypervAttributeDescriptor[]{
                new Attribute.Hyperv2019AttributeDescriptor<>("Architecture", true),
                new Attribute.Hyperv2019AttributeDescriptor<>("AutomaticSnapshotsEnabled", true),
                new Attribute.Hyperv2019AttributeDescriptor<>("EnhancedSessionTransportType", true),
                new Attribute.Hyperv2019AttributeDescriptor<>("GuestStateDataRoot", false)
                        .setShouldRestore(false),
                new Attribute.Hyperv2019AttributeDescriptor<>("GuestStateFile", false)
                        .setShouldRestore(false),
                new Attribute.Hyperv2019AttributeDescriptor<>("IsAutomaticSnapshot", true),
                new Attribute.Hyperv2019AttributeDescriptor<>("EnableHibernation", true),
                new Attribute.Hyperv2019AttributeDescriptor<>("HighMmioGapBase", true)
        });
    }

    /**
     * Build attributes with minimal support 20H1
     *
     * @return attributes
     */
    private static List<Attribute.HypervAttributeDescriptor> buildHyperv20H1Attributes() {
        // Built with Hyperv20H1AttributeDescriptor; only NumaNodeTopologyArray needs custom hooks,
        // because it is an array on the spec and a list in the backup.
        return Arrays.asList(new Attribute.HypervAttributeDescriptor[]{
                new Attribute.Hyperv20H1AttributeDescriptor<>("BootPciExpress", true),
                new Attribute.Hyperv20H1AttributeDescriptor<>("BootPciExpressInstanceFilter", true),
                new Attribute.Hyperv20H1AttributeDescriptor<String[], Msvm_VirtualSystemSettingData, List<String>, HypervBackup.Vm.Config.Builder>(
                        "NumaNodeTopologyArray", true) {
                    // Element-wise, order-sensitive comparison of two live topology arrays,
                    // matching the handling of Notes.
                    @Override
                    public boolean equals(String[] val1, String[] val2,
                            com.ralvidex.nbr.controller.utils.Attribute.OperationTicket ticket) {
                        return Arrays.equals(val1, val2);
                    }

                    // Same cross-type comparison as Notes: the backup list becomes an Object[] and
                    // is matched positionally against the live String[].
                    @Override
                    public boolean backupEquals(List<String> val1, String[] val2,
                            com.ralvidex.nbr.controller.utils.Attribute.OperationTicket ticket) {
                        return Arrays.equals(val1.toArray(), val2);
                    }

                    // Each topology entry is appended in order through addNumaNodeTopologyArray,
                    // so the backup list mirrors the array's order.
                    @Override
                    public void backup(String[] val, HypervBackup.Vm.Config.Builder builder,
                            com.ralvidex.nbr.controller.utils.Attribute.OperationTicket ticket) {
                        for (String s : val) {
                            builder.addNumaNodeTopologyArray(s);
                        }
                    }

                    // Rebuilds a String[] of the list's exact size and order; an empty list gives
                    // an empty array on the spec.
                    @Override
                    public void restore(List<String> val, Msvm_VirtualSystemSettingData spec,
                            com.ralvidex.nbr.controller.utils.Attribute.OperationTicket ticket) {
                        spec.setNumaNodeTopologyArray(val.toArray(new String[0]));
                    }
                },
                new Attribute.Hyperv20H1AttributeDescriptor<>("GuestStateIsolationEnabled", true)

        });
    }

    /**
     * Build attributes with minimal support 2022
     *
     * @return attributes
     */
    private static List<Attribute.HypervAttributeDescriptor> buildHyperv2022Attributes() {
        // Built with Hyperv2022AttributeDescriptor; since this builder is called last, these three
        // entries end up at the tail of ATTRIBUTES.
        return Arrays.asList(new Attribute.HypervAttributeDescriptor[]{
                new Attribute.Hyperv2022AttributeDescriptor<>("VirtualSlitType", true),
                new Attribute.Hyperv2022AttributeDescriptor<>("GuestStateIsolationType", true),
                new Attribute.Hyperv2022AttributeDescriptor<>("ClusterWideNodeCapabilitiesValidationMode", true)
        });
    }
}
