package com.ralvidex.nbr.controller.vmware.utils;

import com.google.protobuf.MessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.ralvidex.nbr.controller.execution.ActionException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * These descriptors map VMware VM config fields to backup config fields. Each subclass fixes the
 * lowest API version at which its attribute applies.
 */
public class Attribute extends com.ralvidex.nbr.controller.utils.Attribute {

	// ATTRIBUTE DESCRIPTORS MAPPING VMWARE VIRTUAL MACHINE CONFIG AND BACKUP WRITABLE CONFIG

	public static class VmwareAttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec extends MessageLiteOrBuilder>
		extends AttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec> {

		/**
		 * When this is null, the attribute is never written by record(...), whatever the API
		 * version.
		 */
		protected String vmwareRecordName;

		public VmwareAttributeDescriptor(String attrName) {
			this(attrName, attrName, attrName, false);
		}

		public VmwareAttributeDescriptor(String attrName, boolean getset) {
			this(attrName, attrName, attrName, getset);
		}

		// The base VMware descriptor applies from API version 4.1 on
		public VmwareAttributeDescriptor(String vmwareName, String transportName, String backupName, boolean getset) {
			// The base constructor sets apiVersion to "4.1". Subclasses overwrite it after this
			// call returns, so the last assignment wins.
			super(vmwareName, transportName, backupName, getset);
			apiVersion = "4.1";
			vmwareRecordName = null;
		}

		@Override
		public VmwareAttributeDescriptor setRespectDefault(boolean respect) {
			respectDefault = respect;
			return this;
		}

		// Indicates that the option will be stored in the vm configuration file

		public String vmwareRecordName() {
			return vmwareRecordName;
		}

		/**
		 * This returns this, so it can be chained right after construction.
		 */
		public VmwareAttributeDescriptor setVmwareRecordName(String name) {
			vmwareRecordName = name;
			return this;
		}

		// Appends a 'name = "value"' line; booleans are written as TRUE / FALSE
		public void record(BackupType op, ArrayList<String> params, OperationTicket context)
			throws ActionException {
			// The op argument must not be null, since getClass() would throw. The static record
			// filters nulls out before calling here. Only an exact Boolean becomes TRUE or FALSE:
			// for a record name "x", true gives x = "TRUE". Every other value is written through
			// its toString().
			if (op.getClass().equals(Boolean.class))
				params.add(vmwareRecordName + " = \"" + ((Boolean) op ? "TRUE" : "FALSE") + "\"");
			else
				params.add(vmwareRecordName + " = \"" + op + "\"");
		}
	}

	/**
	 * Same as the base descriptor, but skipped unless the context API version compares at least
	 * "5.0".
	 */
	public static class Vmware50AttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec extends MessageLiteOrBuilder>
		extends VmwareAttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec> {
		public Vmware50AttributeDescriptor(String attrName) {
			this(attrName, attrName, attrName, false);
		}

		public Vmware50AttributeDescriptor(String attrName, boolean getset) {
			this(attrName, attrName, attrName, getset);
		}

		public Vmware50AttributeDescriptor(String vmwareName, String transportName, String backupName, boolean getset) {
			super(vmwareName, transportName, backupName, getset);
			apiVersion = "5.0";
		}
	}

	/**
	 * This variant applies only when the context API version compares at least "5.1".
	 */
	public static class Vmware51AttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec extends MessageLiteOrBuilder>
		extends VmwareAttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec> {
		public Vmware51AttributeDescriptor(String attrName) {
			this(attrName, attrName, attrName, false);
		}

		public Vmware51AttributeDescriptor(String attrName, boolean getset) {
			this(attrName, attrName, attrName, getset);
		}

		public Vmware51AttributeDescriptor(String vmwareName, String transportName, String backupName, boolean getset) {
			super(vmwareName, transportName, backupName, getset);
			apiVersion = "5.1";
		}
	}

	/**
	 * This variant applies only when the context API version compares at least "5.5".
	 */
	public static class Vmware55AttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec extends MessageLiteOrBuilder>
		extends VmwareAttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec> {
		public Vmware55AttributeDescriptor(String attrName) {
			this(attrName, attrName, attrName, false);
		}

		public Vmware55AttributeDescriptor(String attrName, boolean getset) {
			this(attrName, attrName, attrName, getset);
		}

		public Vmware55AttributeDescriptor(String vmwareName, String transportName, String backupName, boolean getset) {
			super(vmwareName, transportName, backupName, getset);
			apiVersion = "5.5";
		}
	}

	/**
	 * This variant applies only when the context API version compares at least "6.0".
	 */
	public static class Vmware60AttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec extends MessageLiteOrBuilder>
		extends VmwareAttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec> {
		public Vmware60AttributeDescriptor(String attrName) {
			this(attrName, attrName, attrName, false);
		}

		public Vmware60AttributeDescriptor(String attrName, boolean getset) {
			this(attrName, attrName, attrName, getset);
		}

		public Vmware60AttributeDescriptor(String vmwareName, String transportName, String backupName, boolean getset) {
			super(vmwareName, transportName, backupName, getset);
			apiVersion = "6.0";
		}
	}

	/**
	 * This variant applies only when the context API version compares at least "6.5".
	 */
	public static class Vmware65AttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec extends MessageLiteOrBuilder>
		extends VmwareAttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec> {
		public Vmware65AttributeDescriptor(String attrName) {
			this(attrName, attrName, attrName, false);
		}

		public Vmware65AttributeDescriptor(String attrName, boolean getset) {
			this(attrName, attrName, attrName, getset);
		}

		public Vmware65AttributeDescriptor(String vmwareName, String transportName, String backupName, boolean getset) {
			super(vmwareName, transportName, backupName, getset);
			apiVersion = "6.5";
		}
	}

	/**
	 * This variant applies only when the context API version compares at least "6.7".
	 */
	public static class Vmware67AttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec extends MessageLiteOrBuilder>
		extends VmwareAttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec> {
		public Vmware67AttributeDescriptor(String attrName) {
			this(attrName, attrName, attrName, false);
		}

		public Vmware67AttributeDescriptor(String attrName, boolean getset) {
			this(attrName, attrName, attrName, getset);
		}

		public Vmware67AttributeDescriptor(String vmwareName, String transportName, String backupName, boolean getset) {
			super(vmwareName, transportName, backupName, getset);
			apiVersion = "6.7";
		}
	}

	public static class Vmware70AttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec extends MessageLiteOrBuilder>
		extends VmwareAttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec> {
		public Vmware70AttributeDescriptor(String attrName) {
			super(attrName);
		}

		public Vmware70AttributeDescriptor(String attrName, boolean getset) {
			super(attrName, getset);
		}

		public Vmware70AttributeDescriptor(String vmwareName, String transportName, String backupName, boolean getset) {
			super(vmwareName, transportName, backupName, getset);
			apiVersion = "7.0.0.0";
		}
	}

	public static class Vmware701AttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec extends MessageLiteOrBuilder>
		extends VmwareAttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec> {

		public Vmware701AttributeDescriptor(String attrName, boolean getset) {
			super(attrName, getset);
		}
	}

	public static class Vmware702AttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec extends MessageLiteOrBuilder>
		extends VmwareAttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec> {

		public Vmware702AttributeDescriptor(String attrName, boolean getset) {
			super(attrName, getset);
		}
	}

	public static class Vmware703AttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec extends MessageLiteOrBuilder>
		extends VmwareAttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec> {

		public Vmware703AttributeDescriptor(String attrName, boolean getset) {
			super(attrName, getset);
		}
	}

	public static class Vmware800AttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec extends MessageLiteOrBuilder>
		extends VmwareAttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec> {

		public Vmware800AttributeDescriptor(String vmwareName, boolean getset) {
			this(vmwareName, vmwareName, vmwareName, getset);
		}

		public Vmware800AttributeDescriptor(String attrName) {
			this(attrName, attrName, attrName, false);
		}

		public Vmware800AttributeDescriptor(String vmwareName, String transportName, String backupName, boolean getset) {
			super(vmwareName, transportName, backupName, getset);
			apiVersion = "8.0.0.0";
		}
	}

	public static class Vmware801AttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec extends MessageLiteOrBuilder>
		extends VmwareAttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec> {

		public Vmware801AttributeDescriptor(String vmwareName, boolean getset) {
			this(vmwareName, vmwareName, vmwareName, getset);
		}

		public Vmware801AttributeDescriptor(String attrName) {
			this(attrName, attrName, attrName, false);
		}

		public Vmware801AttributeDescriptor(String vmwareName, String transportName, String backupName, boolean getset) {
			super(vmwareName, transportName, backupName, getset);
			apiVersion = "8.0.1.0";
		}
	}

	public static class Vmware802AttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec extends MessageLiteOrBuilder>
		extends VmwareAttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec> {

		public Vmware802AttributeDescriptor(String vmwareName, boolean getset) {
			this(vmwareName, vmwareName, vmwareName, getset);
		}

		public Vmware802AttributeDescriptor(String attrName) {
			this(attrName, attrName, attrName, false);
		}

		public Vmware802AttributeDescriptor(String vmwareName, String transportName, String backupName, boolean getset) {
			super(vmwareName, transportName, backupName, getset);
			apiVersion = "8.0.2.0";
		}
	}

	// VALIDATION AND RECORDING /////////////////////////////////////////////////////

	public static <M extends MessageLite> void record(VmwareAttributeDescriptor attribute, M backup,
		ArrayList<String> config, OperationTicket ctx)
		throws ActionException {

		if (null == attribute.vmwareRecordName() || attribute.getApiVersion().compareTo(ctx.getApiVersion()) > 0)
			// skip when there is no record label or the attribute needs a newer API version
			return;

		// the protobuf 'has' and 'get' accessors of the backup field
		Method has = null, get = null;

		try {
			// The names are built from backupName, so "Foo" looks up the public methods hasFoo()
			// and getFoo(). backupName must therefore match the protobuf accessor suffix exactly,
			// including its capital letter.
			has = backup.getClass().getMethod("has" + attribute.backupName());
			get = backup.getClass().getMethod("get" + attribute.backupName());
		}
		catch (SecurityException ex) {
			// Access denied by a security manager is reported as an attribute failure rather than
			// being skipped.
			throw new ActionException(ActionException.FailureReason.ATTRIBUTE_OPERATION, attribute.backupName(), ex);
		}
		catch (NoSuchMethodException ex) {
			// if getter/has method is absent just return
			return;
		}

		// perform obtaining of data from the backup configuration
		try {
			// The invoke result is unboxed to boolean, so an unset field is never read and writes
			// nothing. A field that is set but comes back null is also skipped.
			if ((boolean) has.invoke(backup)) {
				Object obj = get.invoke(backup);
				if (null != obj)
					attribute.record(obj, config, ctx);
			}
		}
		catch (SecurityException | IllegalAccessException | IllegalArgumentException |
			InvocationTargetException ex) {
			// Reflection failures are wrapped together with the backup field name, so the caller
			// sees a single failure reason for the attribute.
			throw new ActionException(ActionException.FailureReason.ATTRIBUTE_OPERATION, attribute.backupName(), ex);
		}
	}
}
