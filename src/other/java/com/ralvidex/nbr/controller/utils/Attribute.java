/*
 * Copies named attributes between VM spec objects and protobuf backup messages by reflection,
 * using an AttributeDescriptor that holds the stems of the VM getter, VM setter and backup field
 * names. The static helpers build accessor names from those stems with get, is, set, has or the
 * Count and List suffixes of repeated fields, then hand the write to the descriptor's replicate,
 * backup or restore hook, which a subclass can override. OperationTicket carries the API version
 * each call is checked against: a descriptor whose version string sorts after the ticket's with
 * String.compareTo is skipped. The replicate helpers return true when the destination was left
 * alone and false when it was written.
 */
package com.ralvidex.nbr.controller.utils;

import com.google.protobuf.MessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.ralvidex.nbr.controller.execution.ActionException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class Attribute
{
    /**
     * Settings passed to every descriptor call; its API version decides which descriptors apply,
     * compared lexicographically as strings.
     */
    public static class OperationTicket
    {
        protected String apiVersion;
        protected boolean fullRestore;

        public OperationTicket()
        {
            // With an empty version, only descriptors whose own version is also empty pass the
            // checks, because any non-empty string compares greater than "": a descriptor "2"
            // against ticket "" gives a positive result and is skipped.
            this("");
        }

        public OperationTicket(String apiVer)
        {
            apiVersion = apiVer;
            fullRestore = false;
        }

        public String getApiVersion()
        {
            return apiVersion;
        }

        public OperationTicket setApiVersion(String version)
        {
            apiVersion = version;
            return this;
        }

        public boolean isFullRestore()
        {
            return fullRestore;
        }

        public OperationTicket setFullRestore(boolean restore)
        {
            fullRestore = restore;
            return this;
        }
    }

    /**
     * Defaults are restore on, respect-default off and an empty API version. An empty version
     * compares less than or equal to every string, so such a descriptor passes every version
     * check.
     */
    @SuppressWarnings("rawtypes")
	public static class AttributeDescriptor<VmType, VmSpec, BackupType, BackupSpec extends MessageLiteOrBuilder>
    {
        protected String vmGetterName;
        protected String vmSetterName;
        protected String backupName;
        protected boolean shouldReplicate;
        protected boolean shouldRestore;
        protected boolean respectDefault;
        protected String apiVersion = "";

        /**
         * One stem serves all three names, and replication is off. For "Name" the lookups are
         * getName or isName on the VM side, setName on the spec, and hasName or getNameCount on
         * the backup.
         */
        public AttributeDescriptor(String methodName)
        {
            this(methodName, methodName, methodName, false);
        }

        public AttributeDescriptor(String methodName, boolean replicate)
        {
            this(methodName, methodName, methodName, replicate);
        }

        public AttributeDescriptor(String vmGetterName, String vmSetterName, String backupName, boolean replicate)
        {
            this.vmGetterName = vmGetterName;
            this.vmSetterName = vmSetterName;
            this.backupName = backupName;
            this.shouldReplicate = replicate;
       		// respectDefault false means a null source value clears the destination in the
       		// replicate helpers instead of keeping the target's value.
       		shouldRestore = true;
       		respectDefault = false;
        }

        public String vmGetterName()
        {
            return vmGetterName;
        }

        public String vmSetterName()
        {
            return vmSetterName;
        }

        public String backupName()
        {
            return backupName;
        }

        public boolean shouldReplicate()
        {
            return shouldReplicate;
        }

		public boolean shouldRestore()
		{
			return shouldRestore;
		}

		public AttributeDescriptor setShouldRestore(boolean shouldRestore)
		{
			this.shouldRestore = shouldRestore;
            return this;
		}

		public boolean shouldRespectDefault()
		{
			return respectDefault;
		}

		public AttributeDescriptor setRespectDefault(boolean respectDefault)
		{
			this.respectDefault = respectDefault;
            return this;
		}

        public String getApiVersion()
        {
            return apiVersion;
        }

        /**
         * Overridable hook that replicateIfNeeded uses to skip unchanged values; the ticket is
         * ignored here.
         */
        public boolean equals(VmType val1, VmType val2, OperationTicket ticket)
        {
            return attributesEqual(val1, val2);
        }

        /**
         * Overridable hook that replicateByBackupIfNeeded uses, with the backup value first and
         * the VM value second.
         */
        public boolean backupEquals(BackupType val1, VmType val2, OperationTicket ticket)
        {
            return attributesEqualOrDefault(val1, val2);
        }

        /**
         * Two nulls are equal; null against non-null is unequal; otherwise the first value's
         * equals decides.
         */
        public boolean attributesEqual(Object attr1, Object attr2)
        {
            return null != attr1 ? attr1.equals(attr2) : null == attr2;
        }

        /**
         * A set first value against a null second value compares the first with the zero value of
         * its type. For example, Integer 0 against null turns null into Integer 0, and the two are
         * equal.
         */
        public boolean attributesEqualOrDefault(Object attr1, Object attr2)
        {
            if (null != attr1 && null == attr2)
            {
                // Only Integer, Short, Long, Boolean and String get a zero value; for any other
                // class the second value stays null and the result is unequal.
                if (attr1.getClass().equals(Integer.class) || attr1.getClass().equals(Short.class))
                    attr2 = (int) 0;
                else if (attr1.getClass().equals(Long.class))
                    attr2 = (long) 0;
                else if (attr1.getClass().equals(Boolean.class))
                    attr2 = (boolean) false;
                else if (attr1.getClass().equals(String.class))
                    attr2 = (String) "";
            }
            return attributesEqual(attr1, attr2);
        }

        /**
         * The setter is found by the runtime class of val, so a null val throws
         * NullPointerException. Integer values also try short parameters, and are narrowed to
         * short when such a setter is chosen.
         */
        private void setVmSpecAttribute(Object val, VmSpec spec, OperationTicket ticket) throws ActionException
        {
            // Candidate parameter types are tried in order, boxed before primitive. An Integer 5
            // tries setX(Integer), setX(int), setX(Short) and setX(short); any class not listed is
            // tried only by its exact runtime class.
            ArrayList<Class> toCheck = new ArrayList<>();
            if (val.getClass().equals(Integer.class))
            {
                toCheck.add(Integer.class);
                toCheck.add(int.class);
                toCheck.add(Short.class);
                toCheck.add(short.class);
            }
            else if (val.getClass().equals(Long.class))
            {
                toCheck.add(Long.class);
                toCheck.add(long.class);
            }
            else if (val.getClass().equals(Double.class))
            {
                toCheck.add(Double.class);
                toCheck.add(double.class);
            }
            else if (val.getClass().equals(Float.class))
            {
                toCheck.add(Float.class);
                toCheck.add(float.class);
            }
            else
                if (val.getClass().equals(Boolean.class))
                {
                    toCheck.add(Boolean.class);
                    toCheck.add(boolean.class);
                }
                else
                    toCheck.add(val.getClass());

            Method setter = null;
            // getMethod matches parameter types exactly. The loop keeps the first match and resets
            // setter to null after each miss, so a null setter after the loop means no candidate
            // matched.
            for (Class check : toCheck)
            {
                try
                {
                    setter = spec.getClass().getMethod("set"+vmSetterName(), check);
                }
                catch (SecurityException ex)
                {
                    setter = null;
                    continue;
                }
                catch (NoSuchMethodException ex)
                {
                    setter = null;
                    continue;
                }
                catch (IllegalArgumentException ex)
                {
                    setter = null;
                    continue;
                }

                break;
            }

            // The fallback scans all public methods for a one-argument setter whose parameter type
            // accepts val through isInstance. This finds setters declared with a supertype or
            // interface, such as a List value passed to setX(java.util.List). A primitive
            // parameter class never matches here.
            if (null == setter)
                for (Method m : spec.getClass().getMethods())
                    if (m.getName().equals("set"+vmSetterName()) &&
                        1 == m.getParameterTypes().length &&
                        m.getParameterTypes()[0].isInstance(val))
                    {
                        setter = m;
                        break;
                    }

            if (null == setter)
            throw new ActionException(ActionException.FailureReason.ATTRIBUTE_OPERATION,
                                     vmSetterName());

            try
            {
                Class param = setter.getParameterTypes()[0];
                // shortValue keeps only the low 16 bits, so an Integer 70000 reaches a short
                // setter as 4464 (70000 minus 65536).
                setter.invoke(spec, (Short.class == param || short.class == param) ?
                                    (Object)((Number)val).shortValue() : val);
            }
            catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException | SecurityException ex)
            {
                throw new ActionException(ActionException.FailureReason.ATTRIBUTE_OPERATION,
                                          vmSetterName(),
                                          ex);
            }
        }

        /**
         * The default hook writes the VM value straight to the spec through the setter lookup
         * above.
         */
        public void replicate(VmType val, VmSpec spec, OperationTicket ticket) throws ActionException
        {
            setVmSpecAttribute(val, spec, ticket);
        }

        /**
         * The setter is looked up as set plus the backup stem, with the boxed class mapped to its
         * primitive. A Short 7 is widened to Integer 7 and passed to setX(int). Any other class,
         * such as String, is looked up by its exact runtime class. A null val throws
         * NullPointerException at getClass; the static backup helper only passes non-null values.
         */
        public void backup(VmType val, BackupSpec builder, OperationTicket ticket) throws ActionException
        {
            Object value = val;
            Class type = value.getClass();
            if (val instanceof Short)
            {
                value = new Integer(((Short)val).intValue());
                type = int.class;
            }
            else if (val instanceof Integer)
                type = int.class;
            else if (val instanceof Long)
                type = long.class;
            else if (val instanceof Boolean)
                type = boolean.class;
            else if (val instanceof Double)
                type = double.class;
            else if (val instanceof Float)
                type = float.class;

            try
            {
                Method setter = builder.getClass().getMethod("set"+backupName(), type);
                setter.invoke(builder, value);
            }
            catch (SecurityException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException ex)
            {
                throw new ActionException(ActionException.FailureReason.ATTRIBUTE_OPERATION, backupName(), ex);
            }
        }

        /**
         * Restoring uses the same setter search as replicate, so backup values such as protobuf
         * lists are matched by the isInstance fallback.
         */
        public void restore(BackupType val, VmSpec spec, OperationTicket ticket) throws ActionException
        {
            setVmSpecAttribute(val, spec, ticket);
        }

        public void replicateFromBackup(BackupType val, VmSpec spec, OperationTicket ticket) throws ActionException
        {
            restore(val, spec, ticket);
        }
    }

    /**
     * Linear scan on the getter stem. With duplicates the first descriptor wins, and an unknown
     * name throws ActionException.
     */
    public static AttributeDescriptor findAttribute(AttributeDescriptor[] attributesMap, String attribute) throws ActionException
    {
        for (AttributeDescriptor desc : attributesMap)
        {
            if (desc.vmGetterName().equals(attribute))
                return desc;
        }

        throw new ActionException(ActionException.FailureReason.ATTRIBUTE_OPERATION, attribute);
    }

    /**
     * Reads one attribute from source by its getter stem. It returns null when the descriptor is
     * newer than apiVersion or no getter exists, and it throws when the name is unknown or the
     * getter call fails.
     */
    public static <S> Object extractAttribute(AttributeDescriptor[] attributesMap,
                                              String attribute,
                                              S source,
                                              String apiVersion) throws ActionException
    {
        for (AttributeDescriptor desc : attributesMap)
        {
            if (desc.vmGetterName().equals(attribute))
            {
                // A descriptor version of "2" against apiVersion "1" compares positive, so the
                // attribute counts as absent for that version.
                if (desc.getApiVersion().compareTo(apiVersion) > 0)
                    return null;

                Method getter = null;
                try
                {
                    // Names starting with "is" are used as-is for boolean getters; all other names
                    // try a "get" prefix, then an "is" prefix.
                    if (desc.vmGetterName().startsWith("is"))
                        getter = source.getClass().getMethod(desc.vmGetterName());
                    else
                    {
                        try
                        {
                            getter = source.getClass().getMethod("get"+desc.vmGetterName());
                        }
                        catch (NoSuchMethodException ex)
                        {
                            getter = source.getClass().getMethod("is"+desc.vmGetterName());
                        }
                    }

                    // Primitive getters come back boxed from Method.invoke.
                    return getter.invoke(source);
                }
                catch (SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex)
                {
                    throw new ActionException(ActionException.FailureReason.ATTRIBUTE_OPERATION,
                                              desc.vmGetterName(),
                                              ex);
                }
                catch (NoSuchMethodException ex)
                {
                	// A missing getter yields null, the same result as a getter that returns null,
                	// so callers cannot tell the two apart.
                	return null;
                }
            }
        }

        throw new ActionException(ActionException.FailureReason.ATTRIBUTE_OPERATION, attribute);
    }

    /**
     * Copies the source's attribute into destination unless target already holds an equal value.
     * Target is only read for the comparison; destination is the object written. A null target
     * means any non-null source value is written.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
	public static <S,T,D> boolean replicateIfNeeded(AttributeDescriptor attribute,
                                           S source,
                                           T target,
                                           D destination,
                                           OperationTicket ticket) throws ActionException
    {
        // If replication is off or the descriptor is newer than the ticket, nothing is done and
        // true is returned.
        if (false != attribute.shouldReplicate() &&
            attribute.getApiVersion().compareTo(ticket.getApiVersion()) <= 0)
        {
            Method sourceGetter = null;
            try
            {
                try
                {
                    sourceGetter = source.getClass().getMethod("get"+attribute.vmGetterName());
                }
                catch (NoSuchMethodException ex)
                {
                    sourceGetter = source.getClass().getMethod("is"+attribute.vmGetterName());
                }
            }
            catch (SecurityException ex)
            {
                throw new ActionException(ActionException.FailureReason.ATTRIBUTE_OPERATION,
                                          attribute.vmGetterName(),
                                          ex);
            }
            catch (NoSuchMethodException ex)
            {
                // A source with neither get nor is accessor counts as nothing to replicate.
                return true;
            }

            try
            {
                Method targetGetter = null;
                if (null != target)
                {
                    try
                    {
                        targetGetter = target.getClass().getMethod("get"+attribute.vmGetterName());
                    }
                    catch (NoSuchMethodException ex)
                    {
                        targetGetter = target.getClass().getMethod("is"+attribute.vmGetterName());
                    }
                }

				// The setter is looked up with the source getter's return type before any value is
				// read. A destination without that exact signature therefore ends in the
				// NoSuchMethodException branch and returns true, even when the write would go
				// through replicate.
				Method setter = destination.getClass().
                                    getMethod("set"+attribute.vmSetterName(),
                                              sourceGetter.getReturnType());

				{
					Object value = sourceGetter.invoke(source);

                    if (null != value)
                    {
                        Object valueTarget = null != targetGetter ?
                                             targetGetter.invoke(target) :
                                             null;

                        // The write is skipped only when both values exist and equals reports them
                        // equal; a null target value always leads to a write.
                        if (null != target &&
                            null!= valueTarget &&
                            false != attribute.equals(value, valueTarget, ticket))
                            return true;

                        // The write goes through the descriptor hook, whose own setter search may
                        // pick a different overload, such as a short one, than the setter found
                        // above.
                        attribute.replicate(value, destination, ticket);

                        return false;
                    }
                    else if (null != target)
                    {
                        // A null source value: if the target is null too, nothing changes. With
                        // respectDefault the target's value is kept. Otherwise the destination is
                        // cleared by passing null, which a primitive-typed setter rejects with
                        // IllegalArgumentException, surfacing as ActionException.
                        if (null == targetGetter.invoke(target))
                            return true;
                        if (false != attribute.shouldRespectDefault())
                            return true;

                        setter.invoke(destination, (Object)null);
                        return false;
                    }
				}
            }
            catch (SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex)
            {
                throw new ActionException(ActionException.FailureReason.ATTRIBUTE_OPERATION,
                                          attribute.vmSetterName(),
                                          ex);

            }
            catch (NoSuchMethodException ex)
            {
				return true;
			}
        }

        return true;
    }

    /**
     * Same contract as replicateIfNeeded, but the value comes from a protobuf backup field.
     * Presence is tested with has plus the stem for a singular field, or with get plus the stem
     * plus Count for a repeated one, whose value is then read with the List getter.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
	public static <M extends MessageLite,T,D> boolean replicateByBackupIfNeeded(AttributeDescriptor attribute,
                                                 M backup,
                                                 T target,
                                                 D destination,
                                                 OperationTicket ticket) throws ActionException
    {
        if (false != attribute.shouldReplicate() &&
            attribute.getApiVersion().compareTo(ticket.getApiVersion()) <= 0)
        {
            Method check = null;
            boolean isList = false;
            try
            {
                check = backup.getClass().getMethod("has"+attribute.backupName());
            }
            catch (SecurityException ex)
            {
                throw new ActionException(ActionException.FailureReason.ATTRIBUTE_OPERATION,
                                          attribute.backupName(),
                                          ex);
            }
            catch (NoSuchMethodException ex)
            {
                try
                {
                    // No has method means the field is treated as repeated, so presence becomes a
                    // non-zero element count.
                    check = backup.getClass().getMethod("get"+attribute.backupName()+"Count");
                    isList = true;
                }
                catch (SecurityException ex2)
                {
                    throw new ActionException(ActionException.FailureReason.ATTRIBUTE_OPERATION,
                                              attribute.backupName(),
                                              ex);
                }
                catch (NoSuchMethodException ex2)
                {
                    // A backup with neither presence method counts as nothing to replicate.
                    return true;
                }
            }

            Method sourceGetter = null;
            try
            {
                if (isList)
                    sourceGetter = backup.getClass().getMethod("get"+attribute.backupName()+"List");
                else
                    sourceGetter = backup.getClass().getMethod("get"+attribute.backupName());
            }
            catch (SecurityException ex)
            {
                throw new ActionException(ActionException.FailureReason.ATTRIBUTE_OPERATION,
                                          attribute.backupName(),
                                          ex);
            }
            catch (NoSuchMethodException ex)
            {
                return true;
            }

            try
            {
                Method targetGetter = null;
                if (null != target)
                {
                    try
                    {
                        targetGetter = target.getClass().getMethod("get"+attribute.vmGetterName());
                    }
                    catch (NoSuchMethodException ex)
                    {
                        targetGetter = target.getClass().getMethod("is"+attribute.vmGetterName());
                    }
                }

				// Without a target no setter is looked up; only the clear step below uses it.
				// The setter's parameter type comes from the target getter, not from the backup
				// field.
				Method setter = null == targetGetter ? null : destination.getClass().
                                    getMethod("set"+attribute.vmSetterName(),
                                              targetGetter.getReturnType());

				// An unset singular field or an empty repeated field skips the whole block and
				// returns true at the end. An absent backup value therefore never clears the
				// destination.
				if ((true == isList && (Integer)check.invoke(backup) > 0) ||
                    (false == isList && (Boolean)check.invoke(backup)))
				{
                    Object value = sourceGetter.invoke(backup);

                    if (null != value)
                    {
                        Object valueTarget = null != targetGetter ?
                                             targetGetter.invoke(target) :
                                             null;

                        // Comparison uses backupEquals, with the backup value first, instead of
                        // equals.
                        if (null != target &&
                            null!= valueTarget &&
                            false != attribute.backupEquals(value, valueTarget, ticket))
                            return true;

                        // The default replicateFromBackup goes to restore, and from there to the
                        // reflective setter search.
                        attribute.replicateFromBackup(value, destination, ticket);

                        return false;
                    }
                    else if (null != target)
                    {
                        if (null == targetGetter.invoke(target))
                            return true;
                        if (false != attribute.shouldRespectDefault())
                            return true;

                        setter.invoke(destination, (Object)null);
                        return false;
                    }
                }
            }
            catch (SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex)
            {
                throw new ActionException(ActionException.FailureReason.ATTRIBUTE_OPERATION,
                                          attribute.backupName(),
                                          ex);
            }
            catch (NoSuchMethodException ex)
            {
                return true;
            }
        }

        return true;
    }

    /**
     * Reads the VM attribute from source and passes a non-null value to the descriptor's backup
     * hook, which writes the builder. Only the version gate applies; the replicate and restore
     * flags are not consulted here.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
	public static <S, B extends MessageLiteOrBuilder> void backup(AttributeDescriptor attribute,
                                                       S source,
                                                       B builder,
                                                       OperationTicket ticket) throws ActionException
    {
        if (attribute.getApiVersion().compareTo(ticket.getApiVersion()) > 0)
            return;

        Method getter = null;
        try
        {
            try
            {
                getter = source.getClass().getMethod("get"+attribute.vmGetterName());
            }
            catch (NoSuchMethodException ex)
            {
                getter = source.getClass().getMethod("is"+attribute.vmGetterName());
            }
        }
        catch (SecurityException ex)
        {
            throw new ActionException(ActionException.FailureReason.ATTRIBUTE_OPERATION,
                                      attribute.vmGetterName(),
                                      ex);
        }
        catch (NoSuchMethodException ex)
        {
            // A source without the getter leaves the builder unchanged.
            return;
        }

        Object value = null;
        try
        {
            value = getter.invoke(source);
        }
        catch (SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex)
        {
            throw new ActionException(ActionException.FailureReason.ATTRIBUTE_OPERATION,
                                      attribute.vmGetterName(),
                                      ex);
        }

        // A null value leaves the builder field untouched rather than setting it.
        if (null != value)
            attribute.backup(value, builder, ticket);
    }

    /**
     * Writes a present backup field into spec through the descriptor's restore hook. There is no
     * target comparison, so every present value is written. A repeated field is passed as the List
     * returned by its List getter.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
	public static <M extends MessageLite, S> void restore(AttributeDescriptor attribute,
                                               M backup,
                                               S spec,
                                               OperationTicket ticket) throws ActionException
    {
		// The restore flag and the version gate both apply here; either one alone stops the call.
		if (false == attribute.shouldRestore() ||
			attribute.getApiVersion().compareTo(ticket.getApiVersion()) > 0)
            return;

        Method check = null;
        boolean isList = false;
        try
        {
            check = backup.getClass().getMethod("has"+attribute.backupName());
        }
        catch (SecurityException ex)
        {
            throw new ActionException(ActionException.FailureReason.ATTRIBUTE_OPERATION,
                                      attribute.backupName(),
                                      ex);
        }
        catch (NoSuchMethodException ex)
        {
            try
            {
                check = backup.getClass().getMethod("get"+attribute.backupName()+"Count");
                isList = true;
            }
            catch (SecurityException ex2)
            {
                throw new ActionException(ActionException.FailureReason.ATTRIBUTE_OPERATION,
                                          attribute.backupName(),
                                          ex);
            }
            catch (NoSuchMethodException ex2)
            {
                // A backup with neither presence method restores nothing.
                return;
            }
        }

        Method getter = null;
        try
        {
            if (isList)
                getter = backup.getClass().getMethod("get"+attribute.backupName()+"List");
            else
                getter = backup.getClass().getMethod("get"+attribute.backupName());
        }
        catch (SecurityException ex)
        {
            throw new ActionException(ActionException.FailureReason.ATTRIBUTE_OPERATION,
                                      attribute.backupName(),
                                      ex);
        }
        catch (NoSuchMethodException ex)
        {
            return;
        }

        try
        {
            // The casts follow the presence method chosen above: Integer from the Count getter,
            // Boolean from the has method. A count of 0 or a false has skips the write.
            if ((true == isList && (Integer)check.invoke(backup) > 0) ||
                (false == isList && (Boolean)check.invoke(backup)))
            {
				Object value = getter.invoke(backup);
                if (null != value)
                    attribute.restore(value, spec, ticket);
			}
        }
        catch (SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex)
        {
            throw new ActionException(ActionException.FailureReason.ATTRIBUTE_OPERATION,
                                      attribute.backupName(),
                                      ex);
        }

        return;
    }
}
