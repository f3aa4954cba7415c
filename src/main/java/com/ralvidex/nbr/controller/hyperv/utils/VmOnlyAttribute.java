/*
 * Lists the VM-level settings of a Msvm_VirtualSystemSettingData that are carried through backup,
 * replication and restore, one descriptor per setting name. Most entries give only the setting
 * name and a flag and keep the descriptor's default handling. A few entries override hooks: the
 * startup action and its sequence number are written back only on a full restore. The two duration
 * settings are kept in the backup builder as whole seconds, read with Duration.parse and written
 * back with StringUtils.formatInterval.
 */
package com.ralvidex.nbr.controller.hyperv.utils;

import com.ralvidex.nbr.controller.hyperv.backup.remote.protocol.HypervBackup;

import intel.management.wsman.core.model.hyperv.Msvm_VirtualSystemSettingData;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

final class VmOnlyAttribute {

    /**
     * The constructor always throws, so even a reflective call cannot create an instance; the
     * class is used only through the static ATTRIBUTES list.
     */
    private VmOnlyAttribute() {
        throw new UnsupportedOperationException("VmOnlyAttribute is utility class. The construction is not allow");
    }

    /**
     * Arrays.asList gives a fixed-size list: add and remove throw UnsupportedOperationException,
     * and descriptors are visited in the order written here.
     */
    public static final List<Attribute.HypervAttributeDescriptor> ATTRIBUTES = Arrays.asList(
            new Attribute.HypervAttributeDescriptor<>("VirtualSystemType", true),
            new Attribute.HypervAttributeDescriptor<>("AllowFullSCSICommandSet", "AllowFullSCSICommandSet", "AllowFullScsiCommandSet",
                    true),
            new Attribute.HypervAttributeDescriptor<>("IncrementalBackupEnabled", true),
            new Attribute.HypervAttributeDescriptor<Integer, Msvm_VirtualSystemSettingData, Integer, HypervBackup.Vm.Config.Builder>("AutomaticStartupAction", false) {
                @Override
                public void restore(Integer val, Msvm_VirtualSystemSettingData spec, com.ralvidex.nbr.controller.utils.Attribute.OperationTicket ticket) {
                    // On any restore that is not a full restore the spec keeps its current startup
                    // action.
                    if (ticket.isFullRestore()) {
                        spec.setAutomaticStartupAction(val);
                    }
                }
            },
            new Attribute.HypervAttributeDescriptor<Integer, Msvm_VirtualSystemSettingData, Integer, HypervBackup.Vm.Config.Builder>("AutomaticStartupActionSequenceNumber", false) {
                @Override
                public void restore(Integer val, Msvm_VirtualSystemSettingData spec, com.ralvidex.nbr.controller.utils.Attribute.OperationTicket ticket) {
                    // Same full-restore rule as the startup action above.
                    if (ticket.isFullRestore()) {
                        spec.setAutomaticStartupActionSequenceNumber(val);
                    }
                }
            },
            new Attribute.HypervAttributeDescriptor<>("AutomaticShutdownAction", true),
            new Attribute.HypervAttributeDescriptor<>("AutomaticRecoveryAction", true),
            new Attribute.HypervAttributeDescriptor<String, Msvm_VirtualSystemSettingData, Long, HypervBackup.Vm.Config.Builder>("AutomaticStartupActionDelay", false) {
                @Override
                public boolean backupEquals(Long val1, String val2, com.ralvidex.nbr.controller.utils.Attribute.OperationTicket ticket) {
                    // True only when val2 is exactly the interval text of val1; for example 30
                    // gives "00000000000030.000000:000", and any other spelling of 30 seconds
                    // compares unequal.
                    return StringUtils.formatInterval(val1).equals(val2);
                }

                @Override
                public void replicate(String val, Msvm_VirtualSystemSettingData spec, com.ralvidex.nbr.controller.utils.Attribute.OperationTicket ticket) {
                    try {
                        // An ISO-8601 duration such as "PT1M30S" becomes 90 seconds and then
                        // "00000000000130.000000:000"; if parsing or formatting throws for any
                        // reason, the catch below copies the value unchanged.
                        spec.setAutomaticStartupActionDelay(StringUtils.formatInterval(Duration.parse(val).getSeconds()));
                    } catch (Exception ex) {
                        spec.setAutomaticStartupActionDelay(val);
                    }
                }

                @Override
                public void backup(String val, HypervBackup.Vm.Config.Builder builder, com.ralvidex.nbr.controller.utils.Attribute.OperationTicket ticket) {
                    // No fallback here: a value Duration.parse rejects makes backup throw
                    // DateTimeParseException, and null makes it throw NullPointerException.
                    builder.setAutomaticStartupActionDelay(Duration.parse(val).getSeconds());
                }

                @Override
                public void restore(Long val, Msvm_VirtualSystemSettingData spec, com.ralvidex.nbr.controller.utils.Attribute.OperationTicket ticket) {
                    if (ticket.isFullRestore()) {
                        // Only a full restore writes the delay; 120 seconds is written as
                        // "00000000000200.000000:000".
                        spec.setAutomaticStartupActionDelay(StringUtils.formatInterval(val));
                    }
                }
            },
            new Attribute.Hyperv2012R2AttributeDescriptor<>("VirtualSystemSubType", true),
            new Attribute.Hyperv2016AttributeDescriptor<>("AutomaticCriticalErrorAction", true),
            new Attribute.Hyperv2016AttributeDescriptor<String, Msvm_VirtualSystemSettingData, Long, HypervBackup.Vm.Config.Builder>("AutomaticCriticalErrorActionTimeout", true) {
                @Override
                public boolean backupEquals(Long val1, String val2, com.ralvidex.nbr.controller.utils.Attribute.OperationTicket ticket) {
                    return StringUtils.formatInterval(val1).equals(val2);
                }

                @Override
                public void replicate(String val, Msvm_VirtualSystemSettingData spec, com.ralvidex.nbr.controller.utils.Attribute.OperationTicket ticket) {
                    try {
                        spec.setAutomaticCriticalErrorActionTimeout(StringUtils.formatInterval(Duration.parse(val).getSeconds()));
                    } catch (Exception ex) {
                        spec.setAutomaticCriticalErrorActionTimeout(val);
                    }
                }

                @Override
                public void backup(String val, HypervBackup.Vm.Config.Builder builder, com.ralvidex.nbr.controller.utils.Attribute.OperationTicket ticket) {
                    builder.setAutomaticCriticalErrorActionTimeout(Duration.parse(val).getSeconds());
                }

                @Override
                public void restore(Long val, Msvm_VirtualSystemSettingData spec, com.ralvidex.nbr.controller.utils.Attribute.OperationTicket ticket) {
                    // Unlike the startup delay, this value is written on every restore, with no
                    // full-restore check.
                    spec.setAutomaticCriticalErrorActionTimeout(StringUtils.formatInterval(val));
                }
            },
            new Attribute.Hyperv2019AttributeDescriptor<>("TurnOffOnGuestRestart", true));
}
