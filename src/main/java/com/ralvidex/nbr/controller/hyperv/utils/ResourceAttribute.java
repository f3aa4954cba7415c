/*
 * Collects the Hyper-V virtual machine resource attributes that are backed up and restored into
 * one static list of descriptors. Five private factory methods each build a group: a base group,
 * then groups made with the 2016, 2019, 20H1 and 2022 descriptor classes. Most entries are plain
 * name-based descriptors. The rest are anonymous subclasses that override how a live value is
 * written into the Resource builder (backup), compared live-to-live (equals) or backup-to-live
 * (backupEquals), and written back onto a CIM or Msvm settings object (restore or
 * replicateFromBackup). Number values travel through the backup as decimal strings, and string
 * arrays travel as repeated string lists.
 */
package com.ralvidex.nbr.controller.hyperv.utils;

import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ActionException.FailureReason;
import com.ralvidex.nbr.controller.hyperv.backup.remote.protocol.HypervBackup.Vm.Resource;
import com.ralvidex.nbr.controller.hyperv.backup.remote.protocol.HypervBackup.Vm.Resource.Builder;
import com.ralvidex.nbr.controller.hyperv.utils.Attribute.Hyperv2016AttributeDescriptor;
import com.ralvidex.nbr.controller.hyperv.utils.Attribute.Hyperv2019AttributeDescriptor;
import com.ralvidex.nbr.controller.hyperv.utils.Attribute.Hyperv2022AttributeDescriptor;
import com.ralvidex.nbr.controller.hyperv.utils.Attribute.Hyperv20H1AttributeDescriptor;
import com.ralvidex.nbr.controller.hyperv.utils.Attribute.HypervAttributeDescriptor;
import com.ralvidex.nbr.controller.utils.Attribute.OperationTicket;

import intel.management.wsman.core.model.cim.CIM_ResourceAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_EthernetPortAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_MemorySettingData;
import intel.management.wsman.core.model.hyperv.Msvm_ProcessorSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_StorageAllocationSettingData;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Holds no state besides ATTRIBUTES. Every descriptor is created once during class initialization,
 * and those same instances sit in the list for the life of the class.
 */
final class ResourceAttribute {

  /**
   * Concatenates the groups in a fixed order: base entries first, then the 2016, 2019, 20H1 and
   * 2022 groups, each keeping its own internal order. The raw element type lets entries with
   * different type arguments share one list.
   */
  public static final List<HypervAttributeDescriptor> ATTRIBUTES = Stream.of(
      buildDefaultAttributes(),
      buildHyperv2016Attributes(),
      buildHyperv2019Attributes(),
      buildHyperv20H1Attributes(),
      buildHyperv2022Attributes())
      .flatMap(Collection::stream)
      .collect(Collectors.toList());

  /**
   * Throwing here makes even a reflective call to this private constructor fail with
   * UnsupportedOperationException, so no instance can exist.
   */
  private ResourceAttribute() {
    throw new UnsupportedOperationException("ResourceAttribute is utility class. The construction is not allow");
  }

  /**
   * Base group, built with the plain HypervAttributeDescriptor class. Anonymous subclasses give
   * four type arguments: the live value type, the settings class written on restore, the type kept
   * in the backup, and the builder written on backup. For example, VirtualQuantity reads a
   * BigInteger, stores a String and restores onto CIM_ResourceAllocationSettingData.
   */
  private static List<HypervAttributeDescriptor> buildDefaultAttributes() {
    // InstanceID calls setShouldRestore(false), and so do Parent and HostResource below; no other
    // entry in this group calls it.
    return Arrays.asList(
        new HypervAttributeDescriptor<>("InstanceID", "InstanceID", "InstanceId", false).setShouldRestore(false),
        new HypervAttributeDescriptor<>("ElementName", true),
        new HypervAttributeDescriptor<>("ResourceType", true),
        new HypervAttributeDescriptor<>("ResourceSubType", true),
        new HypervAttributeDescriptor<>("OtherResourceType", true),
        new HypervAttributeDescriptor<>("Address", true),
        new HypervAttributeDescriptor<>("AddressOnParent", true),
        new HypervAttributeDescriptor<String, CIM_ResourceAllocationSettingData, String, Resource.Builder>("Parent") {

          // Stores only what StringUtils.extractParentId returns for the live Parent value, not
          // the raw value. No restore override is given for this entry.
          @Override
          public void backup(String val, Builder builder, OperationTicket ticket) {
            builder.setParent(StringUtils.extractParentId(val));
          }
        }.setShouldRestore(false),
        new HypervAttributeDescriptor<>("AllocationUnits", true),
        new HypervAttributeDescriptor<>("VirtualQuantityUnits", true),
        new HypervAttributeDescriptor<>("AutomaticAllocation", true),
        new HypervAttributeDescriptor<>("AutomaticDeallocation", true),
        new HypervAttributeDescriptor<>("ConsumerVisibility", true),
        new HypervAttributeDescriptor<>("MappingBehavior", true),
        new HypervAttributeDescriptor<>("Weight", true),
        new HypervAttributeDescriptor<String[], CIM_ResourceAllocationSettingData, List<String>, Resource.Builder>("HostResource") {

          // Appends every element of the live array to the repeated HostResource field in array
          // order, so the array must be non-null.
          @Override
          public void backup(String[] val, Builder builder, OperationTicket ticket) {
            for (String s : val) {
              builder.addHostResource(s);
            }
          }

          // Overrides replicateFromBackup rather than restore. A null or empty backup list returns
          // early and leaves the spec's HostResource as it was.
          @Override
          public void replicateFromBackup(List<String> val, CIM_ResourceAllocationSettingData spec, OperationTicket ticket) {
            if ((val == null) || (val.isEmpty())) {
              return;
            }

            // Only the first backed-up host resource is applied to the spec.
            spec.setHostResource(val.get(0));
          }

        }.setShouldRestore(false),
        new HypervAttributeDescriptor<String[], CIM_ResourceAllocationSettingData, List<String>, Resource.Builder>("Connection", true) {

          // Two live arrays match only with equal length and equal strings at every index, so the
          // same connections in another order count as different. Elements of val1 must be
          // non-null, since equals is called on each of them.
          @Override
          public boolean equals(String[] val1, String[] val2, OperationTicket ticket) {
            if (val1.length != val2.length) {
              return false;
            }

            for (int i = 0; i < val1.length; i++) {
              if (!val1[i].equals(val2[i])) {
                return false;
              }
            }

            return true;
          }

          // Checks sizes first, then runs Arrays.equals on the list's array form, which is also
          // order-sensitive. For example, the list ["a","b"] matches the array {"a","b"} but not
          // {"b","a"}.
          @Override
          public boolean backupEquals(List<String> val1, String[] val2, OperationTicket ticket) {
            if (val1.size() != val2.length) {
              return false;
            }

            return Arrays.equals(val1.toArray(), val2);
          }

          // Appends the live elements in order, so the list that backupEquals later compares keeps
          // the array's order.
          @Override
          public void backup(String[] val, Builder builder, OperationTicket ticket) {
            for (String s : val) {
              builder.addConnection(s);
            }
          }

          // The zero-length array argument only supplies the runtime type; toArray sizes the
          // result to the list, so an empty list restores an empty array.
          @Override
          public void restore(List<String> val, CIM_ResourceAllocationSettingData spec, OperationTicket ticket) {
            spec.setConnection(val.toArray(new String[0]));
          }

        },
        new HypervAttributeDescriptor<String[], CIM_ResourceAllocationSettingData, List<String>, Resource.Builder>("VirtualSystemIdentifiers", true) {

          // Uses the same length-then-index, order-sensitive comparison as Connection.
          @Override
          public boolean equals(String[] val1, String[] val2, OperationTicket ticket) {
            if (val1.length != val2.length) {
              return false;
            }

            for (int i = 0; i < val1.length; i++) {
              if (!val1[i].equals(val2[i])) {
                return false;
              }
            }

            return true;
          }

          // Same size check and Arrays.equals comparison as Connection's backupEquals.
          @Override
          public boolean backupEquals(List<String> val1, String[] val2, OperationTicket ticket) {
            if (val1.size() != val2.length) {
              return false;
            }

            return Arrays.equals(val1.toArray(), val2);
          }

          // Appends each identifier in array order to the repeated VirtualSystemIdentifiers field.
          @Override
          public void backup(String[] val, Builder builder, OperationTicket ticket) {
            for (String s : val) {
              builder.addVirtualSystemIdentifiers(s);
            }
          }

          // Unlike Connection, this restore does not call a typed setter. It looks up a public
          // method named "set" plus vmSetterName() that takes a String[] on the spec's runtime
          // class, so that method only has to exist on whatever concrete settings class is passed
          // in.
          @Override
          public void restore(List<String> val, CIM_ResourceAllocationSettingData spec, OperationTicket ticket) throws ActionException {
            Method setter;
            try {
              setter = spec.getClass().getMethod("set" + vmSetterName(), String[].class);
              // Wrapping the array in an Object[] makes invoke pass it as the one String[]
              // argument. Passed bare, its elements would be spread as separate arguments, and the
              // argument count would not match.
              setter.invoke(spec, new Object[]{ val.toArray(new String[0]) });
            } catch (SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException ex) {
              // Any failure during lookup or invocation is rethrown as an ActionException with
              // reason ATTRIBUTE_OPERATION and the setter name, and the original exception is
              // passed along. This includes an exception thrown inside the setter itself, which
              // arrives as InvocationTargetException.
              throw new ActionException(FailureReason.ATTRIBUTE_OPERATION, vmSetterName(), ex);
            }
          }

        },
        new HypervAttributeDescriptor<BigInteger, CIM_ResourceAllocationSettingData, String, Resource.Builder>("VirtualQuantity", true) {

          // Stores the number as its decimal string; for example, 2048 becomes "2048".
          @Override
          public void backup(BigInteger val, Builder builder, OperationTicket ticket) {
            builder.setVirtualQuantity(val.toString());
          }

          // Parses the stored string and compares numerically with compareTo, so "2048" matches
          // BigInteger 2048. A stored value that is not a decimal integer makes the BigInteger
          // constructor throw NumberFormatException.
          @Override
          public boolean backupEquals(String val1, BigInteger val2, OperationTicket ticket) {
            return new BigInteger(val1).compareTo(val2) == 0;
          }

          // The inverse of backup: "2048" parses back to 2048, so the value round-trips unchanged.
          @Override
          public void restore(String val, CIM_ResourceAllocationSettingData spec, OperationTicket ticket) {
            spec.setVirtualQuantity(new BigInteger(val));
          }

        },
        new HypervAttributeDescriptor<BigInteger, CIM_ResourceAllocationSettingData, String, Resource.Builder>("Reservation", true) {

          // Reservation uses the same decimal-string round trip as VirtualQuantity.
          @Override
          public void backup(BigInteger val, Builder builder, OperationTicket ticket) {
            builder.setReservation(val.toString());
          }

          @Override
          public boolean backupEquals(String val1, BigInteger val2, OperationTicket ticket) {
            return new BigInteger(val1).compareTo(val2) == 0;
          }

          @Override
          public void restore(String val, CIM_ResourceAllocationSettingData spec, OperationTicket ticket) {
            spec.setReservation(new BigInteger(val));
          }

        },
        new HypervAttributeDescriptor<BigInteger, CIM_ResourceAllocationSettingData, String, Resource.Builder>("Limit", true) {

          // Limit uses the same decimal-string round trip as VirtualQuantity.
          @Override
          public void backup(BigInteger val, Builder builder, OperationTicket ticket) {
            builder.setLimit(val.toString());
          }

          @Override
          public boolean backupEquals(String val1, BigInteger val2, OperationTicket ticket) {
            return new BigInteger(val1).compareTo(val2) == 0;
          }

          @Override
          public void restore(String val, CIM_ResourceAllocationSettingData spec, OperationTicket ticket) {
            spec.setLimit(new BigInteger(val));
          }

        },
        new HypervAttributeDescriptor<>("LimitCPUID", "LimitCPUID", "LimitCpuid", true),
        new HypervAttributeDescriptor<>("LimitProcessorFeatures", true),
        new HypervAttributeDescriptor<BigInteger, Msvm_ProcessorSettingData, String, Resource.Builder>("MaxProcessorsPerNumaNode", true) {

          // The restore target here is Msvm_ProcessorSettingData rather than the generic CIM
          // settings class, because the setter used below is declared on that type.
          @Override
          public void backup(BigInteger val, Builder builder, OperationTicket ticket) {
            builder.setMaxProcessorsPerNumaNode(val.toString());
          }

          @Override
          public boolean backupEquals(String val1, BigInteger val2, OperationTicket ticket) {
            return new BigInteger(val1).compareTo(val2) == 0;
          }

          @Override
          public void restore(String val, Msvm_ProcessorSettingData spec, OperationTicket ticket) {
            spec.setMaxProcessorsPerNumaNode(new BigInteger(val));
          }

        },
        new HypervAttributeDescriptor<BigInteger, Msvm_ProcessorSettingData, String, Resource.Builder>("MaxNumaNodesPerSocket", true) {

          // Same decimal-string scheme as MaxProcessorsPerNumaNode, also restored onto
          // Msvm_ProcessorSettingData.
          @Override
          public void backup(BigInteger val, Builder builder, OperationTicket ticket) {
            builder.setMaxNumaNodesPerSocket(val.toString());
          }

          @Override
          public boolean backupEquals(String val1, BigInteger val2, OperationTicket ticket) {
            return new BigInteger(val1).compareTo(val2) == 0;
          }

          @Override
          public void restore(String val, Msvm_ProcessorSettingData spec, OperationTicket ticket) {
            spec.setMaxNumaNodesPerSocket(new BigInteger(val));
          }

        },
        new HypervAttributeDescriptor<>("DynamicMemoryEnabled", true),
        new HypervAttributeDescriptor<>("Virtualized", "IsVirtualized", "Virtualized", true),
        new HypervAttributeDescriptor<>("SwapFilesInUse", true),
        new HypervAttributeDescriptor<>("TargetMemoryBuffer", true),
        new HypervAttributeDescriptor<BigInteger, Msvm_MemorySettingData, String, Resource.Builder>("MaxMemoryBlocksPerNumaNode", true) {

          // The restore target is Msvm_MemorySettingData. Comparison and conversion follow the
          // decimal-string scheme: parse the stored text, then compare with compareTo.
          @Override
          public boolean backupEquals(String val1, BigInteger val2, OperationTicket ticket) {
            return new BigInteger(val1).compareTo(val2) == 0;
          }

          @Override
          public void backup(BigInteger val, Builder builder, OperationTicket ticket) {
            builder.setMaxMemoryBlocksPerNumaNode(val.toString());
          }

          @Override
          public void restore(String val, Msvm_MemorySettingData spec, OperationTicket ticket) {
            spec.setMaxMemoryBlocksPerNumaNode(new BigInteger(val));
          }

        },
        new HypervAttributeDescriptor<BigInteger, Msvm_StorageAllocationSettingData, String, Resource.Builder>("VirtualResourceBlockSize", true) {

          // This entry and the next four restore onto Msvm_StorageAllocationSettingData, each with
          // the decimal-string scheme.
          @Override
          public boolean backupEquals(String val1, BigInteger val2, OperationTicket ticket) {
            return new BigInteger(val1).compareTo(val2) == 0;
          }

          @Override
          public void backup(BigInteger val, Builder builder, OperationTicket ticket) {
            builder.setVirtualResourceBlockSize(val.toString());
          }

          @Override
          public void restore(String val, Msvm_StorageAllocationSettingData spec, OperationTicket ticket) {
            spec.setVirtualResourceBlockSize(new BigInteger(val));
          }

        },
        new HypervAttributeDescriptor<BigInteger, Msvm_StorageAllocationSettingData, String, Resource.Builder>("HostResourceBlockSize", true) {

          @Override
          public boolean backupEquals(String val1, BigInteger val2, OperationTicket ticket) {
            return new BigInteger(val1).compareTo(val2) == 0;
          }

          @Override
          public void backup(BigInteger val, Builder builder, OperationTicket ticket) {
            builder.setHostResourceBlockSize(val.toString());
          }

          @Override
          public void restore(String val, Msvm_StorageAllocationSettingData spec, OperationTicket ticket) {
            spec.setHostResourceBlockSize(new BigInteger(val));
          }

        },
        new HypervAttributeDescriptor<BigInteger, Msvm_StorageAllocationSettingData, String, Resource.Builder>("HostExtentStartingAddress", true) {

          @Override
          public boolean backupEquals(String val1, BigInteger val2, OperationTicket ticket) {
            return new BigInteger(val1).compareTo(val2) == 0;
          }

          @Override
          public void backup(BigInteger val, Builder builder, OperationTicket ticket) {
            builder.setHostExtentStartingAddress(val.toString());
          }

          @Override
          public void restore(String val, Msvm_StorageAllocationSettingData spec, OperationTicket ticket) {
            spec.setHostExtentStartingAddress(new BigInteger(val));
          }

        },
        new HypervAttributeDescriptor<BigInteger, Msvm_StorageAllocationSettingData, String, Resource.Builder>("IOPSLimit", "IOPSLimit", "IopsLimit", true) {

          // The builder setter is spelled setIopsLimit and the spec setter setIOPSLimit. These
          // match this entry's third and second constructor arguments.
          @Override
          public boolean backupEquals(String val1, BigInteger val2, OperationTicket ticket) {
            return new BigInteger(val1).compareTo(val2) == 0;
          }

          @Override
          public void backup(BigInteger val, Builder builder, OperationTicket ticket) {
            builder.setIopsLimit(val.toString());
          }

          @Override
          public void restore(String val, Msvm_StorageAllocationSettingData spec, OperationTicket ticket) {
            spec.setIOPSLimit(new BigInteger(val));
          }

        },
        new HypervAttributeDescriptor<BigInteger, Msvm_StorageAllocationSettingData, String, Resource.Builder>("IOPSReservation", "IOPSReservation", "IopsReservation", true) {

          // Same split spelling as IOPSLimit: setIopsReservation on the builder and
          // setIOPSReservation on the spec.
          @Override
          public boolean backupEquals(String val1, BigInteger val2, OperationTicket ticket) {
            return new BigInteger(val1).compareTo(val2) == 0;
          }

          @Override
          public void backup(BigInteger val, Builder builder, OperationTicket ticket) {
            builder.setIopsReservation(val.toString());
          }

          @Override
          public void restore(String val, Msvm_StorageAllocationSettingData spec, OperationTicket ticket) {
            spec.setIOPSReservation(new BigInteger(val));
          }

        },
        new HypervAttributeDescriptor<>("Access", true),
        new HypervAttributeDescriptor<>("HostExtentNameFormat", true),
        new HypervAttributeDescriptor<>("HostExtentNameNamespace", true),
        new HypervAttributeDescriptor<>("HostExtentName", true),
        new HypervAttributeDescriptor<>("OtherHostExtentNameFormat", true),
        new HypervAttributeDescriptor<>("OtherHostExtentNameNamespace", true),
        new HypervAttributeDescriptor<>("IOPSAllocationUnits", "IOPSAllocationUnits", "IopsAllocationUnits", true),
        new HypervAttributeDescriptor<>("PersistentReservationsSupported", true),
        new HypervAttributeDescriptor<>("IgnoreFlushes", true),
        new HypervAttributeDescriptor<>("DesiredVLANEndpointMode", "DesiredVLANEndpointMode", "DesiredVlanEndpointMode", true),
        new HypervAttributeDescriptor<>("OtherEndpointMode", true),
        new HypervAttributeDescriptor<>("EnabledState", true),
        new HypervAttributeDescriptor<>("TestReplicaPoolID", "TestReplicaPoolID", "TestReplicaPoolId", false),
        new HypervAttributeDescriptor<>("TestReplicaSwitchName"),
        new HypervAttributeDescriptor<String[], Msvm_EthernetPortAllocationSettingData, List<String>, Resource.Builder>("RequiredFeatures", true) {

          // The restore target is Msvm_EthernetPortAllocationSettingData. The comparison is length
          // first, then index by index, so order matters.
          @Override
          public boolean equals(String[] val1, String[] val2, OperationTicket ticket) {
            if (val1.length != val2.length) {
              return false;
            }

            for (int i = 0; i < val1.length; i++) {
              if (!val1[i].equals(val2[i])) {
                return false;
              }
            }

            return true;
          }

          // Same size check and order-sensitive Arrays.equals as the other string-array entries.
          @Override
          public boolean backupEquals(List<String> val1, String[] val2, OperationTicket ticket) {
            if (val1.size() != val2.length) {
              return false;
            }

            return Arrays.equals(val1.toArray(), val2);
          }

          // Appends features in array order, keeping the order that equals and backupEquals depend
          // on.
          @Override
          public void backup(String[] val, Builder builder, OperationTicket ticket) {
            for (String s : val) {
              builder.addRequiredFeatures(s);
            }
          }

          // Rebuilds a String[] of exactly the list's size from the backed-up features.
          @Override
          public void restore(List<String> val, Msvm_EthernetPortAllocationSettingData spec, OperationTicket ticket) {
            spec.setRequiredFeatures(val.toArray(new String[0]));
          }

        },
        new HypervAttributeDescriptor<String[], Msvm_EthernetPortAllocationSettingData, List<String>, Resource.Builder>("RequiredFeatureHints", true) {

          // Same order-sensitive array comparison as RequiredFeatures.
          @Override
          public boolean equals(String[] val1, String[] val2, OperationTicket ticket) {
            if (val1.length != val2.length) {
              return false;
            }

            for (int i = 0; i < val1.length; i++) {
              if (!val1[i].equals(val2[i])) {
                return false;
              }
            }

            return true;
          }

          // Compares the backed-up hint list against the live array by size, then element by
          // element in order.
          @Override
          public boolean backupEquals(List<String> val1, String[] val2, OperationTicket ticket) {
            if (val1.size() != val2.length) {
              return false;
            }

            return Arrays.equals(val1.toArray(), val2);
          }

          // Appends each hint in order to the repeated RequiredFeatureHints field.
          @Override
          public void backup(String[] val, Builder builder, OperationTicket ticket) {
            for (String s : val) {
              builder.addRequiredFeatureHints(s);
            }
          }

          // Rebuilds a String[] from the backed-up hints; an empty list gives an empty array.
          @Override
          public void restore(List<String> val, Msvm_EthernetPortAllocationSettingData spec, OperationTicket ticket) {
            spec.setRequiredFeatureHints(val.toArray(new String[0]));
          }

        },
        new HypervAttributeDescriptor<>("StaticMacAddress", true),
        new HypervAttributeDescriptor<>("ClusterMonitored", true),
        new HypervAttributeDescriptor<>("VirtualPortWWPN", "VirtualPortWWPN", "VirtualPortWwpn", true),
        new HypervAttributeDescriptor<>("VirtualPortWWNN", "VirtualPortWWNN", "VirtualPortWwnn", true),
        new HypervAttributeDescriptor<>("SecondaryWWPN", "SecondaryWWPN", "SecondaryWwpn", true),
        new HypervAttributeDescriptor<>("SecondaryWWNN", "SecondaryWWNN", "SecondaryWwnn", true),
        new HypervAttributeDescriptor<>("ChapEnabled", true));
  }

  /**
   * Group built with Hyperv2016AttributeDescriptor. StorageQoSPolicyID uses the three-name
   * constructor form with false, like InstanceID and TestReplicaPoolID in the base group.
   */
  private static List<HypervAttributeDescriptor> buildHyperv2016Attributes() {
    return Arrays.asList(
        new Hyperv2016AttributeDescriptor<>("StorageQoSPolicyID", "StorageQoSPolicyID", "StorageQosPolicyId", false),
        new Hyperv2016AttributeDescriptor<>("CachingMode", true),
        new Hyperv2016AttributeDescriptor<>("WriteHardeningMethod", true),
        new Hyperv2016AttributeDescriptor<>("DeviceNamingEnabled", true),
        new Hyperv2016AttributeDescriptor<>("AllowPacketDirect", true),
        new Hyperv2016AttributeDescriptor<BigInteger, Msvm_ProcessorSettingData, String, Resource.Builder>("HwThreadsPerCore", true) {

          // HwThreadsPerCore is the only entry in this group with custom conversion. It uses the
          // decimal-string scheme and restores onto Msvm_ProcessorSettingData.
          @Override
          public void backup(BigInteger val, Builder builder, OperationTicket ticket) {
            builder.setHwThreadsPerCore(val.toString());
          }

          @Override
          public boolean backupEquals(String val1, BigInteger val2, OperationTicket ticket) {
            return new BigInteger(val1).compareTo(val2) == 0;
          }

          @Override
          public void restore(String val, Msvm_ProcessorSettingData spec, OperationTicket ticket) {
            spec.setHwThreadsPerCore(new BigInteger(val));
          }

        },
        new Hyperv2016AttributeDescriptor<>("EnableHostResourceProtection", true),
        new Hyperv2016AttributeDescriptor<>("ExposeVirtualizationExtensions", true),
        new Hyperv2016AttributeDescriptor<>("HideHypervisorPresent", true),
        new Hyperv2016AttributeDescriptor<>("CpuGroupId", true),
        new Hyperv2016AttributeDescriptor<>("CompartmentGuid", true)
    );
  }

  /**
   * Group of twelve plain descriptors built with Hyperv2019AttributeDescriptor. None of them
   * overrides any method.
   */
  private static List<HypervAttributeDescriptor> buildHyperv2019Attributes() {
    return Arrays.asList(
        new Hyperv2019AttributeDescriptor<>("DisableSpeculationControls", true),
        new Hyperv2019AttributeDescriptor<>("EnablePerfmonLbr", true),
        new Hyperv2019AttributeDescriptor<>("EnablePerfmonPebs", true),
        new Hyperv2019AttributeDescriptor<>("EnablePerfmonPmu", true),
        new Hyperv2019AttributeDescriptor<>("HugePagesEnabled", true),
        new Hyperv2019AttributeDescriptor<>("SgxEnabled", true),
        new Hyperv2019AttributeDescriptor<>("SgxSize", true),
        new Hyperv2019AttributeDescriptor<>("SgxLaunchControlDefault", true),
        new Hyperv2019AttributeDescriptor<>("SgxLaunchControlMode", true),
        new Hyperv2019AttributeDescriptor<>("InterruptModeration", true),
        new Hyperv2019AttributeDescriptor<>("MediaType", true),
        new Hyperv2019AttributeDescriptor<>("NumaAwarePlacement", true)
    );
  }

  /**
   * Group of eight plain descriptors built with Hyperv20H1AttributeDescriptor. It is added to
   * ATTRIBUTES after the 2019 group.
   */
  private static List<HypervAttributeDescriptor> buildHyperv20H1Attributes() {
    return Arrays.asList(
        new Hyperv20H1AttributeDescriptor<>("EnablePerfmonIpt", true),
        new Hyperv20H1AttributeDescriptor<>("EnablePageShattering", true),
        new Hyperv20H1AttributeDescriptor<>("EnableLegacyApicMode", true),
        new Hyperv20H1AttributeDescriptor<>("AllowACountMCount", true),
        new Hyperv20H1AttributeDescriptor<>("CpuBrandString", true),
        new Hyperv20H1AttributeDescriptor<>("PerfCpuFreqCapMhz", true),
        new Hyperv20H1AttributeDescriptor<>("AllowDirectTranslatedP2P", true),
        new Hyperv20H1AttributeDescriptor<>("AllowNetLbfoTeams", true)
    );
  }

  /**
   * Group of seven plain descriptors built with Hyperv2022AttributeDescriptor. It is concatenated
   * last, so these entries sit at the end of ATTRIBUTES.
   */
  private static List<HypervAttributeDescriptor> buildHyperv2022Attributes() {
    return Arrays.asList(
        new Hyperv2022AttributeDescriptor<>("PortName", true),
        new Hyperv2022AttributeDescriptor<>("MemoryEncryptionPolicy", true),
        new Hyperv2022AttributeDescriptor<>("LimitProcessorFeaturesMode", true),
        new Hyperv2022AttributeDescriptor<>("ApicMode", true),
        new Hyperv2022AttributeDescriptor<>("MaxProcessorCountPerL3", true),
        new Hyperv2022AttributeDescriptor<>("MaxClusterCountPerSocket", true),
        new Hyperv2022AttributeDescriptor<>("ProcessorFeatureSet", true)
    );
  }
}
