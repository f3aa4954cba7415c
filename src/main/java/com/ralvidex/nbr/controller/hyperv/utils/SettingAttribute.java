/*
 * Builds the catalogue of Hyper-V setting attributes that backup, restore and replication walk
 * through, with one descriptor per attribute of a virtual machine's setting data. Descriptors are
 * grouped by the Hyper-V release they belong to, each group using its own descriptor class, and
 * the groups are joined into the single ATTRIBUTES list. Most attributes rely on inherited
 * descriptor behaviour. The anonymous subclasses override backup (live model value into the
 * protobuf builder), backupEquals (stored value against a live value) and restore or replicate
 * (stored value back onto a setting data object) where the value must be converted, for example
 * BigInteger to decimal string, array to list, or byte array to ByteString. Every override
 * receives the operation ticket, and the boot-source overrides read its API version.
 */
package com.ralvidex.nbr.controller.hyperv.utils;

import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ActionException.FailureReason;
import com.ralvidex.nbr.controller.hyperv.backup.remote.protocol.HypervBackup;
import com.ralvidex.nbr.controller.hyperv.utils.Attribute.Hyperv2012R2AttributeDescriptor;
import com.ralvidex.nbr.controller.hyperv.utils.Attribute.Hyperv2016AttributeDescriptor;
import com.ralvidex.nbr.controller.hyperv.utils.Attribute.Hyperv2019AttributeDescriptor;
import com.ralvidex.nbr.controller.hyperv.utils.Attribute.Hyperv20H1AttributeDescriptor;
import com.ralvidex.nbr.controller.hyperv.utils.Attribute.HypervAttributeDescriptor;
import com.ralvidex.nbr.controller.utils.Attribute.OperationTicket;

import intel.management.wsman.core.model.cim.CIM_SettingData;
import intel.management.wsman.core.model.hyperv.Msvm_BootSourceSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_EthernetSwitchPortBandwidthSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_EthernetSwitchPortRoutingDomainSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_EthernetSwitchPortVlanSettingData;
import intel.management.wsman.core.model.hyperv.v2016.Msvm_EthernetSwitchPortMigrationQosSettingData;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Holds only static members and cannot be instantiated; ATTRIBUTES is filled once, when the class
 * is initialised.
 */
final class SettingAttribute {

    /**
     * Concatenates the five groups in a fixed order (default, 2012 R2, 2016, 2019, 20H1), so
     * consumers see descriptors in that order and, within a group, in declaration order. Nothing
     * here checks names for duplicates across groups.
     */
    public static final List<HypervAttributeDescriptor> ATTRIBUTES = Stream
            .of(buildDefaultAttributes(),
                buildHyperv2012Attributes(),
                buildHyperv2016Attributes(),
                buildHyperv2019Attributes(),
                buildHyperv20H1Attributes()
                ).flatMap(Collection::stream).collect(Collectors.toList());

    /**
     * Throwing here also blocks instantiation through reflection, which can bypass the private
     * modifier.
     */
    private SettingAttribute() {
        throw new UnsupportedOperationException("SettingAttribute is utility class. construction is not allow");
    }

    /**
     * Attributes that have no release-specific descriptor class. In the anonymous descriptors the
     * type arguments line up with the overrides: backupEquals takes (stored, live), backup takes
     * (live, builder) and restore takes (stored, spec). So the order is live model value type,
     * setting data class, stored value type, builder type.
     */
    private static List<HypervAttributeDescriptor> buildDefaultAttributes() {
        // Entries given three names pass two spellings of the attribute. The third spelling
        // follows the builder's naming; for example IsolationIdsList goes with addIsolationIds,
        // while the second spelling goes with the model setter setIsolationIdList.
        return Arrays.asList(
                new HypervAttributeDescriptor<>("ElementName", true),
                new HypervAttributeDescriptor<>("Name", true),
                new HypervAttributeDescriptor<>("Direction", true),
                new HypervAttributeDescriptor<>("Applicability", true),
                new HypervAttributeDescriptor<>("AclType", true),
                new HypervAttributeDescriptor<>("Action", true),
                new HypervAttributeDescriptor<>("LocalAddress", true),
                new HypervAttributeDescriptor<>("LocalAddressPrefixLength", true),
                new HypervAttributeDescriptor<>("RemoteAddress", true),
                new HypervAttributeDescriptor<>("RemoteAddressPrefixLength", true),
                new HypervAttributeDescriptor<BigInteger, Msvm_EthernetSwitchPortBandwidthSettingData, String, HypervBackup.Vm.Setting.Builder>("Reservation", true) {

			// Bandwidth values are stored as decimal strings. Parsing back to BigInteger and using
			// compareTo compares numerically, so "1000" matches a live value of 1000. A
			// non-numeric or null stored value throws instead of returning false.
			@Override
			public boolean backupEquals(String val1, BigInteger val2, OperationTicket ticket) {
				return new BigInteger(val1).compareTo(val2) == 0;
			}

			@Override
                    public void backup(BigInteger val, HypervBackup.Vm.Setting.Builder builder, OperationTicket ticket) {
                        // toString gives plain base-10 digits, the same form that restore parses
                        // with new BigInteger, so a backed-up value round-trips unchanged.
                        builder.setReservation(val.toString());
                    }

            		@Override
                    public void restore(String val, Msvm_EthernetSwitchPortBandwidthSettingData spec, OperationTicket ticket) {
                        // The stored string must be a base-10 integer. It is not checked first, so
                        // malformed text surfaces as a NumberFormatException from this call.
                        spec.setReservation(new BigInteger(val));
                    }
                },
                new HypervAttributeDescriptor<BigInteger, Msvm_EthernetSwitchPortBandwidthSettingData, String, HypervBackup.Vm.Setting.Builder>("Limit", true) {

			// Same numeric comparison as Reservation: "2000" against BigInteger 2000 is true, and
			// against 2001 it is false.
			@Override
			public boolean backupEquals(String val1, BigInteger val2, OperationTicket ticket) {
				return new BigInteger(val1).compareTo(val2) == 0;
			}

                    @Override
                    public void backup(BigInteger val, HypervBackup.Vm.Setting.Builder builder, OperationTicket ticket) {
                        builder.setLimit(val.toString());
                    }

            @Override
            public void restore(String val, Msvm_EthernetSwitchPortBandwidthSettingData spec, OperationTicket ticket) {
                // Restore writes the parsed BigInteger straight onto the bandwidth setting data;
                // no range check is applied here.
                spec.setLimit(new BigInteger(val));
                    }
                },
                new HypervAttributeDescriptor<BigInteger, Msvm_EthernetSwitchPortBandwidthSettingData, String, HypervBackup.Vm.Setting.Builder>("BurstLimit", true) {

			// Compares BurstLimit numerically, so text such as "0" equals BigInteger.ZERO.
			@Override
			public boolean backupEquals(String val1, BigInteger val2, OperationTicket ticket) {
				return new BigInteger(val1).compareTo(val2) == 0;
			}

                    @Override
                    public void backup(BigInteger val, HypervBackup.Vm.Setting.Builder builder,
                            OperationTicket ticket) {
                        builder.setBurstLimit(val.toString());
                    }

            @Override
            public void restore(String val, Msvm_EthernetSwitchPortBandwidthSettingData spec, OperationTicket ticket) {
                spec.setBurstLimit(new BigInteger(val));
            }
        },
        new HypervAttributeDescriptor<BigInteger, Msvm_EthernetSwitchPortBandwidthSettingData, String, HypervBackup.Vm.Setting.Builder>("BurstSize", true) {

			// Same numeric comparison for BurstSize; the stored string must hold digits only, with
			// an optional sign.
			@Override
            public boolean backupEquals(String val1, BigInteger val2, OperationTicket ticket) {
                return new BigInteger(val1).compareTo(val2) == 0;
            }

            @Override
            public void backup(BigInteger val, HypervBackup.Vm.Setting.Builder builder, OperationTicket ticket) {
                builder.setBurstSize(val.toString());
                    }

            @Override
            public void restore(String val, Msvm_EthernetSwitchPortBandwidthSettingData spec, OperationTicket ticket) {
                spec.setBurstSize(new BigInteger(val));
            }
        },
        new HypervAttributeDescriptor<Object, CIM_SettingData, String, HypervBackup.Vm.Setting.Builder>("Weight", true) {

			// Weight's live value type differs between setting data models, so the stored string
			// is parsed into whichever of BigInteger, Long or Integer the live value has, and then
			// compared. For example, "50" against Long 50 parses with Long.valueOf and is equal.
			// Any other live type, including null (instanceof fails), returns false without
			// parsing.
			@Override
			public boolean backupEquals(String val1, Object val2, OperationTicket ticket) {
				if (val2 instanceof BigInteger) {
					return new BigInteger(val1).compareTo((BigInteger) val2) == 0;
				} else if (val2 instanceof Long) {
					// Long.equals is true only for another Long, and the instanceof branch has
					// already guaranteed that.
					return Long.valueOf(val1).equals(val2);
				} else if (val2 instanceof Integer) {
					return Integer.valueOf(val1).equals(val2);
                } else {
                    return false;
                }
			}

                    // All three accepted types are stored as the same decimal text, so the backup
                    // does not record which numeric type the value came from; restore has to work
                    // that out by probing setters.
                    @Override
                    public void backup(Object val, HypervBackup.Vm.Setting.Builder builder,
                            OperationTicket ticket) throws ActionException {
                        if (val instanceof BigInteger) {
                            builder.setWeight(val.toString());
                        } else if (val instanceof Long) {
                            builder.setWeight(((Long) val).toString());
                        } else if (val instanceof Integer) {
                            builder.setWeight(((Integer) val).toString());
                        } else {
                            // An unsupported live type fails the attribute with
                            // ATTRIBUTE_OPERATION, naming backupName(), and nothing is written to
                            // the builder.
                            throw new ActionException(ActionException.FailureReason.ATTRIBUTE_OPERATION,
                                    backupName());
                        }
                    }

            		@Override
            		public void restore(String val, CIM_SettingData spec, OperationTicket ticket) throws ActionException {
                        // The numeric type of the setter differs between WMI models, so try each candidate type
                        HashMap<Class, Function<String, Object>> toCheck = new HashMap<>(3);
                        // HashMap does not define an iteration order, so candidates may be tried
                        // in any order. If a model declared setters for more than one of these
                        // types, which one is picked would depend on that order.
                        toCheck.put(BigInteger.class, BigInteger::new);
                        toCheck.put(Long.class, Long::parseLong);
                        toCheck.put(Integer.class, Integer::parseInt);
                        Method setter = null;
                        Object numeric = null;
                        for (Class check : toCheck.keySet()) {
                            try {
                                // The lookup runs before parsing. getMethod finds only a public
                                // method whose single parameter is exactly the given boxed class,
                                // so a setter taking another type does not match.
                                setter = spec.getClass().getMethod("set" + vmSetterName(), check);
                                // A value that does not fit the candidate type, such as
                                // "5000000000" for Integer, throws NumberFormatException. That is
                                // an IllegalArgumentException, so it is caught below and the loop
                                // moves on to the next candidate.
                                numeric = toCheck.get(check).apply(val);
                            } catch (SecurityException | NoSuchMethodException | IllegalArgumentException ex) {
                                // Clearing setter stops a setter that was found but failed to
                                // parse from surviving the loop, which keeps the null check below
                                // accurate.
                                setter = null;
                                continue;
                    }
                            // Reached only when both the lookup and the parse succeeded, leaving
                            // setter and numeric as a matching pair.
                            break;
                }
                        // Reached when no candidate worked: either there is no matching setter, or
                        // the stored text fits none of the types that have one.
                        if (null == setter) {
                            throw new ActionException(FailureReason.ATTRIBUTE_OPERATION, vmSetterName());
                        }
                        try {
                            // Reflection failures, including an exception thrown inside the
                            // setter, are rethrown as ActionException with the cause kept.
                            setter.invoke(spec, numeric);
                        } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException | SecurityException ex) {
                            throw new ActionException(FailureReason.ATTRIBUTE_OPERATION, vmSetterName(), ex);
                        }
                    }
                },
                new HypervAttributeDescriptor<>("LocalIPAddress", "LocalIPAddress", "LocalIpAddress", true),
                new HypervAttributeDescriptor<>("RemoteIPAddress", "RemoteIPAddress", "RemoteIpAddress", true),
                new HypervAttributeDescriptor<>("LocalPort", true),
                new HypervAttributeDescriptor<>("RemotePort", true),
                new HypervAttributeDescriptor<>("Protocol", true),
                new HypervAttributeDescriptor<>("Stateful", true),
                new HypervAttributeDescriptor<>("IdleSessionTimeout", true),
                new HypervAttributeDescriptor<>("IsolationID", "IsolationID", "IsolationId", true),
                new HypervAttributeDescriptor<>("IsolationMode", true),
                new HypervAttributeDescriptor<>("AllowUntaggedTraffic", true),
                new HypervAttributeDescriptor<>("DefaultIsolationId", true),
                new HypervAttributeDescriptor<>("EnableMultiTenantStack", true),
                new HypervAttributeDescriptor<>("IPSecOffloadLimit", "IPSecOffloadLimit", "IpSecOffloadLimit", true),
                new HypervAttributeDescriptor<>("VMQOffloadWeight", "VMQOffloadWeight", "VmqOffloadWeight", true),
                new HypervAttributeDescriptor<>("IOVOffloadWeight", "IOVOffloadWeight", "IovOffloadWeight", true),
                new HypervAttributeDescriptor<>("IOVQueuePairsRequested", "IOVQueuePairsRequested", "IovQueuePairsRequested", true),
                new HypervAttributeDescriptor<>("IOVInterruptModeration", "IOVInterruptModeration", "IovInterruptModeration", true),
                new HypervAttributeDescriptor<>("PacketDirectNumProcs", true),
                new HypervAttributeDescriptor<>("PacketDirectModerationCount", true),
                new HypervAttributeDescriptor<>("PacketDirectModerationInterval", true),
                new HypervAttributeDescriptor<>("VrssEnabled", true),
                new HypervAttributeDescriptor<>("VmmqEnabled", true),
                new HypervAttributeDescriptor<>("VmmqQueuePairs", true),
                new HypervAttributeDescriptor<>("ProfileName", true),
                new HypervAttributeDescriptor<>("ProfileId", true),
                new HypervAttributeDescriptor<>("VendorName", true),
                new HypervAttributeDescriptor<>("VendorId", true),
                new HypervAttributeDescriptor<>("ProfileData", true),
                new HypervAttributeDescriptor<>("NetCfgInstanceId", true),
                new HypervAttributeDescriptor<>("PciSegmentNumber", true),
                new HypervAttributeDescriptor<>("PciBusNumber", true),
                new HypervAttributeDescriptor<>("PciDeviceNumber", true),
                new HypervAttributeDescriptor<>("PciFunctionNumber", true),
                new HypervAttributeDescriptor<>("CdnLabelId", true),
                new HypervAttributeDescriptor<>("CdnLabelString", true),
                new HypervAttributeDescriptor<>("RdmaOffloadWeight", true),
                new HypervAttributeDescriptor<>("RoutingDomainGuid", true),
                new HypervAttributeDescriptor<>("RoutingDomainName", true),

                new HypervAttributeDescriptor<Long[], Msvm_EthernetSwitchPortRoutingDomainSettingData, List<Long>, HypervBackup.Vm.Setting.Builder>("IsolationIdList", "IsolationIdList", "IsolationIdsList", true) {

			// Each live ID is appended to the repeated builder field in array order. The builder
			// is not cleared first, so the IDs are added after any that are already present.
			@Override
                    public void backup(Long[] val, HypervBackup.Vm.Setting.Builder builder, OperationTicket ticket) {
                        for (Long aLong : val) {
                            builder.addIsolationIds(aLong);

                        }
                    }

            @Override
            public boolean backupEquals(List<Long> val1, Long[] val2, OperationTicket ticket) {
                // The size check returns early before an array is built. Arrays.equals then
                // compares element by element with equals, so order matters: [1, 2] against {2, 1}
                // is false.
                if (val1.size() != val2.length) {
                    return false;
                }

                return Arrays.equals(val1.toArray(), val2);
            }

            @Override
            public void restore(List<Long> val, Msvm_EthernetSwitchPortRoutingDomainSettingData spec, OperationTicket ticket) {
                        // An empty stored list sets an empty array on the model rather than
                        // leaving its previous value.
                        spec.setIsolationIdList(val.toArray(new Long[0]));
                    }
                },
                new HypervAttributeDescriptor<String[], Msvm_EthernetSwitchPortRoutingDomainSettingData, List<String>, HypervBackup.Vm.Setting.Builder>("IsolationIdNameList", "IsolationIdNameList", "IsolationIdNamesList", true) {

            // Same size-then-elements comparison as the ID list; names must match exactly,
            // including case and order.
            @Override
            public boolean backupEquals(List<String> val1, String[] val2, OperationTicket ticket) {
                if (val1.size() != val2.length) {
                    return false;
                }

                return Arrays.equals(val1.toArray(), val2);
            }

			@Override
                    public void backup(String[] val, HypervBackup.Vm.Setting.Builder builder, OperationTicket ticket) {
                        for (String s : val) {
                            // Names are appended in array order, which keeps the stored order
                            // matching the live one for backupEquals.
                            builder.addIsolationIdNames(s);
                        }
                    }

			@Override
            public void restore(List<String> val, Msvm_EthernetSwitchPortRoutingDomainSettingData spec,
					OperationTicket ticket) {
				// The list is converted to the String[] that the routing domain setter expects.
				spec.setIsolationIdNameList(val.toArray(new String[0]));
			}
                },

                new HypervAttributeDescriptor<>("AllowMacSpoofing", true),
                new HypervAttributeDescriptor<>("EnableDhcpGuard", true),
                new HypervAttributeDescriptor<>("EnableRouterGuard", true),
                new HypervAttributeDescriptor<>("MonitorMode", true),
                new HypervAttributeDescriptor<>("MonitorSession", true),
                new HypervAttributeDescriptor<>("AllowIeeePriorityTag", true),
                new HypervAttributeDescriptor<>("VirtualSubnetId", true),
                new HypervAttributeDescriptor<>("AllowTeaming", true),
                new HypervAttributeDescriptor<>("TeamName", true),
                new HypervAttributeDescriptor<>("TeamNumber", true),
                new HypervAttributeDescriptor<>("StormLimit", true),
                new HypervAttributeDescriptor<>("DynamicIPAddressLimit", "DynamicIPAddressLimit", "DynamicIpAddressLimit", true),
                new HypervAttributeDescriptor<>("NetAdapterName", true),
                new HypervAttributeDescriptor<>("NetAdapterDeviceId", true),
                new HypervAttributeDescriptor<>("OperationMode", true),
                new HypervAttributeDescriptor<>("AccessVlanId", true),
                new HypervAttributeDescriptor<>("NativeVlanId", true),
                new HypervAttributeDescriptor<>("PvlanMode", true),
                new HypervAttributeDescriptor<>("PrimaryVlanId", true),
                new HypervAttributeDescriptor<>("SecondaryVlanId", true),
                new HypervAttributeDescriptor<Integer[], Msvm_EthernetSwitchPortVlanSettingData, List<Integer>, HypervBackup.Vm.Setting.Builder>("PruneVlanIdArray", "PruneVlanIdArray" , "PruneVlanIdsList"
                        , true) {

            // Prune VLAN IDs are compared in order, so the same IDs in a different order count as
            // a change.
            @Override
            public boolean backupEquals(List<Integer> val1, Integer[] val2, OperationTicket ticket) {
                if (val1.size() != val2.length) {
                    return false;
                }

                return Arrays.equals(val1.toArray(), val2);
            }

                    @Override
                    public void backup(Integer[] val, HypervBackup.Vm.Setting.Builder builder, OperationTicket ticket) {
                        for (Integer integer : val) {
                            // Each boxed ID is appended to the builder as it is; the whole array
                            // is carried over one element at a time.
                            builder.addPruneVlanIds(integer);
                        }
                    }

                    @Override
                    public void restore(List<Integer> val, Msvm_EthernetSwitchPortVlanSettingData spec, OperationTicket ticket) {
                        // The list is converted back to Integer[] to match the VLAN setting data
                        // setter.
                        spec.setPruneVlanIdArray(val.toArray(new Integer[0]));
                    }
                },
                new HypervAttributeDescriptor<Integer[], Msvm_EthernetSwitchPortVlanSettingData, List<Integer>, HypervBackup.Vm.Setting.Builder>("TrunkVlanIdArray", "TrunkVlanIdArray" , "TrunkVlanIdsList"
                        , true) {

            // Same ordered comparison, applied to trunk VLAN IDs.
            @Override
            public boolean backupEquals(List<Integer> val1, Integer[] val2, OperationTicket ticket) {
                if (val1.size() != val2.length) {
                    return false;
                }

                return Arrays.equals(val1.toArray(), val2);
            }

			@Override
                    public void backup(Integer[] val, HypervBackup.Vm.Setting.Builder builder, OperationTicket ticket) {
                        for (Integer integer : val) {
                            builder.addTrunkVlanIds(integer);
                        }
                    }

            @Override
                    public void restore(List<Integer> val, Msvm_EthernetSwitchPortVlanSettingData spec, OperationTicket ticket) {
                        // An empty list restores an empty trunk array.
                        spec.setTrunkVlanIdArray(val.toArray(new Integer[0]));
                    }
                }
        );
    }

	/**
	 * Boot source attributes that use the 2012 R2 descriptor class. OtherLocation and
	 * FirmwareDevicePath override both restore and replicate with identical bodies.
	 */
	private static List<HypervAttributeDescriptor> buildHyperv2012Attributes() {
		return Arrays.asList(
				new Hyperv2012R2AttributeDescriptor<>("BootSourceType", true),
                new Hyperv2012R2AttributeDescriptor<String, Msvm_BootSourceSettingData, String, HypervBackup.Vm.Setting.Builder>("OtherLocation", true) {

                    @Override
                    public void restore(String val, Msvm_BootSourceSettingData spec, OperationTicket ticket) {
                        // String.compareTo is lexicographic, so any API version that sorts at or
                        // after "virtualization/v2.2016" has the stored location passed through
                        // StringUtils.updateFormatofGPTBootSource. For example,
                        // "virtualization/v2.2019" qualifies, while "virtualization/v2" sorts
                        // before it as a shorter prefix and keeps the stored value.
                        if (ticket.getApiVersion().compareTo("virtualization/v2.2016") >= 0) {
                            val = StringUtils.updateFormatofGPTBootSource(val);
                        }

                        spec.setOtherLocation(val);
                    }

                    @Override
                    public void replicate(String val, Msvm_BootSourceSettingData spec, OperationTicket ticket) {
                        // Replication applies the same version check as restore, so both paths
                        // write the location in the same form.
                        if (ticket.getApiVersion().compareTo("virtualization/v2.2016") >= 0) {
                            val = StringUtils.updateFormatofGPTBootSource(val);
                        }

                        spec.setOtherLocation(val);
                    }
                },
                new Hyperv2012R2AttributeDescriptor<String, Msvm_BootSourceSettingData, String, HypervBackup.Vm.Setting.Builder>("FirmwareDevicePath", true) {

                    @Override
                    public void restore(String val, Msvm_BootSourceSettingData spec,OperationTicket ticket) {
                        // The firmware device path gets the same version-gated reformatting as
                        // OtherLocation before it is set.
                        if (ticket.getApiVersion().compareTo("virtualization/v2.2016") >= 0) {
                            val = StringUtils.updateFormatofGPTBootSource(val);
                        }

                        spec.setFirmwareDevicePath(val);
                    }

                    @Override
                    public void replicate(String val, Msvm_BootSourceSettingData spec, OperationTicket ticket) {
                        // Same check and reformatting for replication of the firmware device path.
                        if (ticket.getApiVersion().compareTo("virtualization/v2.2016") >= 0) {
                            val = StringUtils.updateFormatofGPTBootSource(val);
                        }

                        spec.setFirmwareDevicePath(val);
                    }
                },
				new Hyperv2012R2AttributeDescriptor<>("BootSourceDescription", true));
	}

	/**
	 * Attributes that use the 2016 descriptor class. The Switch_ names keep the underscore in
	 * model setters such as setSwitch_DefaultReservation, while the third name drops it, in line
	 * with builder methods such as setSwitchDefaultReservation.
	 */
	private static List<HypervAttributeDescriptor> buildHyperv2016Attributes() {
		return Arrays.asList(
				new Hyperv2016AttributeDescriptor<>("QueueId", true),
				new Hyperv2016AttributeDescriptor<>("Switch_ReservationMode", "Switch_ReservationMode",
						"SwitchReservationMode", true),
				new Hyperv2016AttributeDescriptor<>("Switch_LinkSpeedPercentage", "Switch_LinkSpeedPercentage",
						"SwitchLinkSpeedPercentage", true),

                new Hyperv2016AttributeDescriptor<BigInteger, Msvm_EthernetSwitchPortMigrationQosSettingData, String, HypervBackup.Vm.Setting.Builder>("Switch_DefaultReservation", "Switch_DefaultReservation",
						"SwitchDefaultReservation", true) {

			// The default reservation is stored as decimal text and compared numerically, so "100"
			// equals BigInteger 100.
			@Override
			public boolean backupEquals(String val1, BigInteger val2, OperationTicket ticket) {
				return new BigInteger(val1).compareTo(val2) == 0;
				}

                    @Override
                    public void backup(BigInteger val, HypervBackup.Vm.Setting.Builder builder, OperationTicket ticket) {
                        builder.setSwitchDefaultReservation(val.toString());
                    }

            @Override
            public void restore(String val, Msvm_EthernetSwitchPortMigrationQosSettingData spec, OperationTicket ticket) {
                // Restore uses the underscore form of the setter on the migration QoS setting
                // data, while backup uses the builder's form without it.
                spec.setSwitch_DefaultReservation(new BigInteger(val));
                    }
                },
                    new Hyperv2016AttributeDescriptor<>("Switch_EnableHardwareLimits",
                            "Switch_EnableHardwareLimits", "SwitchEnableHardwareLimits", true),
                    new Hyperv2016AttributeDescriptor<>("Switch_EnableHardwareReservations",
                            "Switch_EnableHardwareReservations", "SwitchEnableHardwareReservations", true),
                    new Hyperv2016AttributeDescriptor<>("Switch_EnableSoftwareReservations",
                            "Switch_EnableSoftwareReservations", "SwitchEnableSoftwareReservations", true),

                new Hyperv2016AttributeDescriptor<BigInteger, Msvm_EthernetSwitchPortMigrationQosSettingData, String, HypervBackup.Vm.Setting.Builder>("OutboundReservedValue", true) {

					// Same numeric comparison for the outbound reserved value.
					@Override
					public boolean backupEquals(String val1, BigInteger val2, OperationTicket ticket) {
						return new BigInteger(val1).compareTo(val2) == 0;
					}

                    @Override
                    public void backup(BigInteger val, HypervBackup.Vm.Setting.Builder builder, OperationTicket ticket) {
                        builder.setOutboundReservedValue(val.toString());
                    }

            @Override
            public void restore(String val, Msvm_EthernetSwitchPortMigrationQosSettingData spec, OperationTicket ticket) {
                spec.setOutboundReservedValue(new BigInteger(val));
                    }
                },
                new Hyperv2016AttributeDescriptor<BigInteger, Msvm_EthernetSwitchPortMigrationQosSettingData, String, HypervBackup.Vm.Setting.Builder>("OutboundMaximumMbps", true) {

			// Same numeric comparison for the outbound maximum.
			@Override
			public boolean backupEquals(String val1, BigInteger val2, OperationTicket ticket) {
				return new BigInteger(val1).compareTo(val2) == 0;
			}

			@Override
                    public void backup(BigInteger val, HypervBackup.Vm.Setting.Builder builder, OperationTicket ticket) {
                        builder.setOutboundMaximumMbps(val.toString());
                    }

            @Override
            public void restore(String val, Msvm_EthernetSwitchPortMigrationQosSettingData spec, OperationTicket ticket) {
                spec.setOutboundMaximumMbps(new BigInteger(val));
                    }
                },
                new Hyperv2016AttributeDescriptor<BigInteger, Msvm_EthernetSwitchPortMigrationQosSettingData, String, HypervBackup.Vm.Setting.Builder>("InboundMaximumMbps", true) {

			// Same numeric comparison for the inbound maximum.
			@Override
			public boolean backupEquals(String val1, BigInteger val2, OperationTicket ticket) {
				return new BigInteger(val1).compareTo(val2) == 0;
				}

                    @Override
                    public void backup(BigInteger val, HypervBackup.Vm.Setting.Builder builder, OperationTicket ticket) {
                        builder.setInboundMaximumMbps(val.toString());
                    }

            @Override
            public void restore(String val, Msvm_EthernetSwitchPortMigrationQosSettingData spec, OperationTicket ticket) {
                spec.setInboundMaximumMbps(new BigInteger(val));
                    }
                },
                new Hyperv2016AttributeDescriptor<byte[], Msvm_BootSourceSettingData, ByteString, HypervBackup.Vm.Setting.Builder>("OptionalData", true) {

			// The stored ByteString is copied to an array and compared byte by byte. A length
			// mismatch returns false before any contents are scanned.
			@Override
			public boolean backupEquals(ByteString val1, byte[] val2, OperationTicket ticket) {
				byte[] source = val1.toByteArray();
				if (source.length != val2.length) {
					return false;
                }

                return Arrays.equals(source, val2);
            }

					@Override
			public void backup(byte[] val, HypervBackup.Vm.Setting.Builder builder, OperationTicket ticket) {
							// ByteString.copyFrom copies the array, so later changes to the
							// model's array do not alter the stored backup.
							builder.setOptionalData(ByteString.copyFrom(val));
						}

					@Override
			public void restore(ByteString val, Msvm_BootSourceSettingData spec, OperationTicket ticket) {
							// An empty stored value leaves the setting data's OptionalData
							// untouched instead of setting an empty array, so an empty backup
							// restores the same way as no data at all.
							if (!val.isEmpty()) {
								spec.setOptionalData(val.toByteArray());
							}
						}
				}
				);
	}

	/**
	 * Attributes that use the 2019 descriptor class; each one relies on inherited behaviour, with
	 * no overrides.
	 */
	private static List<HypervAttributeDescriptor> buildHyperv2019Attributes() {
        return Arrays.asList(	new Hyperv2019AttributeDescriptor<>("VrssExcludePrimaryProcessor", true),
                        new Hyperv2019AttributeDescriptor<>("VrssIndependentHostSpreading", true),
                        new Hyperv2019AttributeDescriptor<>("VrssMinQueuePairs", true),
                        new Hyperv2019AttributeDescriptor<>("VrssQueueSchedulingMode", true),
                        new Hyperv2019AttributeDescriptor<>("VrssVmbusChannelAffinityPolicy", true),
                        new Hyperv2019AttributeDescriptor<>("DisableInterruptBatching", true),
                        new Hyperv2019AttributeDescriptor<>("ThreadCountPerChannel", true),
                        new Hyperv2019AttributeDescriptor<>("VirtualProcessorsPerChannel", true));

    }

	/**
	 * Attributes that use the 20H1 descriptor class; like the 2019 group, this group has no
	 * overrides.
	 */
	private static List<HypervAttributeDescriptor> buildHyperv20H1Attributes() {
        return Arrays.asList(	new Hyperv20H1AttributeDescriptor<>("RscEnabled", true),
                        new Hyperv20H1AttributeDescriptor<>("DisableOnFailover", true));
	}
}
