/*
 * Copies named properties between objects by reflection, guided by AttributeDescriptor entries
 * that hold a getter name, a setter name and a backup field name. The static helpers find
 * "get"/"is" getters on a source, a "set" setter on a destination and, for protobuf messages,
 * "has"/"Count"/"List" accessors. The descriptor's own methods then perform the write, matching
 * boxed values to the setter's parameter type. OperationTicket carries the API version that each
 * descriptor's version is compared against as a plain string, and attributes newer than the ticket
 * are skipped. Reflection failures become ActionException with reason ATTRIBUTE_OPERATION, while a
 * missing accessor usually just means the attribute is skipped.
 */
package com.ralvidex.nbr.controller.utils;

import com.google.protobuf.MessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.ralvidex.nbr.controller.execution.ActionException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class Attribute {
    /**
     * Per-operation settings passed to every helper; only apiVersion is read in this code. Setters
     * return this so calls can be chained.
     */
    public static class OperationTicket {
        protected String apiVersion;
        protected boolean fullRestore;

        /**
         * An empty version makes any descriptor with a non-empty version compare greater, so such
         * attributes are skipped.
         */
        public OperationTicket() {
            this("");
        }

        public OperationTicket(String version) {
            apiVersion = version;
            fullRestore = false;
        }
        
        public String getApiVersion() {
            return apiVersion;
        }
        
        public OperationTicket setApiVersion(String version) {
            apiVersion = version;
            
            return this;
        }
        
        public boolean isFullRestore() {
            return fullRestore;
        }
        
        public OperationTicket setFullRestore(boolean enable) {
            fullRestore = enable;
            
            return this;
        }
    }
    
    /**
     * The type parameters only shape the method signatures; values are handled as Object
     * internally. vmGetterName is prefixed with "get" or "is", vmSetterName with "set", and
     * backupName forms protobuf accessor names.
     */
    public static class AttributeDescriptor<VmType, VmSpec, BackupType, BackupSpec extends MessageLiteOrBuilder> {
        protected String vmGetterName;
        protected String vmSetterName;
        protected String backupName;
        protected String apiVersion;
        protected boolean shouldReplicate;
        protected boolean shouldRestore;
        protected boolean respectDefault;

        /**
         * The single name serves as getter, setter and backup name; replication is off and restore
         * is on.
         */
        public AttributeDescriptor(String method) {
            this(method, method, method, false);
        }
        
        public AttributeDescriptor(String method, boolean replicate) {
            this(method, method, method, replicate);
        }

        public AttributeDescriptor(String getterName, String setterName, String attributeName, boolean replicate) {
            // An empty string never compares greater than any ticket version, so by default the
            // attribute passes every version check.
            apiVersion = ""; // Assume it's always available

            vmGetterName = getterName;
            vmSetterName = setterName;
            backupName = attributeName;

            shouldReplicate = replicate;
            shouldRestore = true;
            respectDefault = false;
        }

        public String vmGetterName() {
            return vmGetterName;
        }

        public String vmSetterName() {
            return vmSetterName;
        }

        public String backupName() {
            return backupName;
        }

        public boolean shouldReplicate() {
            return shouldReplicate;
        }

        public boolean shouldRestore() {
            return shouldRestore;
        }
        
        public AttributeDescriptor setShouldRestore(boolean value) {
            shouldRestore = value;
            
            return this;
        }
        
        public boolean shouldRespectDefault() {
            return respectDefault;
        }
        
        public AttributeDescriptor setRespectDefault(boolean value) {
            respectDefault = value;
            
            return this;
        }

        public String getApiVersion() {
            return apiVersion;
        }

        /**
         * This three-argument overload is not Object.equals; its body ignores the ticket.
         */
        public boolean equals(VmType source, VmType target, OperationTicket ticket) {
            return attributesEqual(source, target);
        }

        /**
         * Compares a value read from a backup with the current VM value, treating a null VM value
         * as that type's default.
         */
        public boolean backupEquals(BackupType source, VmType target, OperationTicket ticket) {
            return attributesEqualOrDefault(source, target);
        }

        /**
         * Null-safe equality: two nulls are equal, and null never equals a non-null value.
         */
        public boolean attributesEqual(Object source, Object target) {
            return null  != source ? source.equals(target) : null == target;
        }

        /**
         * A null target is replaced by the zero value of the source's type before comparing. For
         * example, Integer 0 against null gives true, Integer 5 against null gives false, and a
         * Double against null stays false.
         */
        public boolean attributesEqualOrDefault(Object source, Object target) {
            if (null != source && null == target) {
                if (source.getClass().equals(Integer.class) || source.getClass().equals(Short.class)) {
                    target = 0;
                } else if(source.getClass().equals(Long.class)) {
                    target = 0L;
                } else if(source.getClass().equals(Boolean.class)) {
                    target = false;
                } else if(source.getClass().equals(String.class)) {
                    target = "";
                }
            }

            return attributesEqual(source, target);
        }

        /**
         * Precondition: val is non-null, because its runtime class drives the setter search. If no
         * setter matches, an ActionException naming the setter is thrown.
         */
        private void setVmSpecAttribute(Object val, VmSpec spec, OperationTicket ticket) throws ActionException {
            // Candidate parameter types, tried in this order; an Integer may land in a short
            // setter, and is then narrowed to short.
            ArrayList<Class> toCheck = new ArrayList<Class>();
            // Boxed types are tried before primitives, so a setter taking Integer wins over one
            // taking int when both exist.
            if (val.getClass().equals(Integer.class)) {
                toCheck.add(Integer.class);
                toCheck.add(int.class);
                toCheck.add(Short.class);
                toCheck.add(short.class);
            } else if (val.getClass().equals(Long.class)) {
                toCheck.add(Long.class);
                toCheck.add(long.class);
            } else if (val.getClass().equals(Double.class)) {
                toCheck.add(Double.class);
                toCheck.add(double.class);
            } else if (val.getClass().equals(Float.class)) {
                toCheck.add(Float.class);
                toCheck.add(float.class);
            } else if (val.getClass().equals(Boolean.class)) {
                toCheck.add(Boolean.class);
                toCheck.add(boolean.class);
            } else {
                // Other types only match a parameter of exactly their runtime class here;
                // supertypes are left to the scan below.
                toCheck.add(val.getClass());
            }

            Method setter = null;
            // getMethod sees only public methods, inherited ones included. The first match stops
            // the loop, and a lookup failure moves on to the next candidate type.
            for (Class check : toCheck) {
                try {
                    setter = spec.getClass().getMethod("set" + vmSetterName(), check);
                } catch (SecurityException ex) {
                    setter = null;
                    continue;
                } catch (NoSuchMethodException ex) {
                    setter = null;
                    continue;
                } catch (IllegalArgumentException ex) {
                    setter = null;
                    continue;
                }

                break;
            }

            if (null == setter) {
                // Fallback: takes the first public one-argument set method whose parameter type
                // accepts val. Primitive parameter types never pass isInstance, and getMethods
                // returns methods in no set order.
                for (Method m : spec.getClass().getMethods()) {
                    if (m.getName().equals("set" + vmSetterName()) && 1 == m.getParameterTypes().length
                            && m.getParameterTypes()[0].isInstance(val)) {
                        setter = m;
                        break;
                    }
                }
            }

            if (null == setter) {
                throw new ActionException(ActionException.FailureReason.ATTRIBUTE_OPERATION, vmSetterName());
            }

            try {
                Class param = setter.getParameterTypes()[0];
                // A short parameter receives the narrowed value, for example Integer 70000 becomes
                // 4464 (70000 − 65536), because shortValue keeps only the low 16 bits.
                setter.invoke(spec, (Short.class == param || short.class == param) ? (Object) ((Number) val).shortValue() : val);
            } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException | SecurityException ex) {
                throw new ActionException(ActionException.FailureReason.ATTRIBUTE_OPERATION, vmSetterName(), ex);
            }
        }

        /**
         * Receives the value already read from the source, not the source object itself.
         */
        public void replicate(VmType source, VmSpec target, OperationTicket ticket) throws ActionException {
            setVmSpecAttribute(source, target, ticket);
        }

        /**
         * Chooses the exact parameter type for the builder's setter, because protobuf setters take
         * primitives. Short is widened to int, since protobuf has no 16-bit field type. Any other
         * value, such as a String, needs a setter taking exactly its runtime class.
         */
        public void backup(VmType source, BackupSpec target, OperationTicket ticket) throws ActionException {
            Object value = source;
            Class type = source.getClass();

            if (source instanceof Short) {
                value = new Integer(((Short)source).intValue());
                type = int.class;
            } else if (source instanceof Integer) {
                type = int.class;
            } else if (source instanceof Long) {
                type = long.class;
            } else if (source instanceof Boolean) {
                type = boolean.class;
            } else if (source instanceof Double) {
                type = double.class;
            } else if (source instanceof Float) {
                type = float.class;
            }

            try {
                // Exact-signature lookup with no fallback scan; a missing setter is reported as
                // ActionException.
                target.getClass().getMethod("set" + backupName(), type).invoke(target, value);
            } catch (SecurityException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException ex) {
                throw new ActionException(ActionException.FailureReason.ATTRIBUTE_OPERATION, backupName(), ex);
            }
        }

        public void restore(BackupType source, VmSpec target, OperationTicket ticket) throws ActionException {
            setVmSpecAttribute(source, target, ticket);
        }

        /**
         * Delegates to restore, so replication from a backup and a plain restore write values the
         * same way.
         */
        public void replicateFromBackup(BackupType source, VmSpec target, OperationTicket ticket) throws ActionException {
            restore(source, target, ticket);
        }
    }

    /**
     * Linear search by getter name that returns the first match and throws when no entry matches.
     */
    public static AttributeDescriptor findAttribute(AttributeDescriptor[] attributesMap, String attribute) throws ActionException {
        for (AttributeDescriptor desc : attributesMap) {
            if (desc.vmGetterName().equals(attribute)) {
                return desc;
            }
        }

        throw new ActionException(ActionException.FailureReason.ATTRIBUTE_OPERATION, attribute);
    }

    /**
     * Returns null when the descriptor is newer than targetCompatibilityVersion or the source has
     * no matching getter. An unknown attribute name throws instead.
     */
    public static <S> Object extractAttribute(AttributeDescriptor[] attributesMap, String attribute, S source, String targetCompatibilityVersion) throws ActionException {
        for (AttributeDescriptor desc : attributesMap) {
            if (desc.vmGetterName().equals(attribute)) {
                if (desc.getApiVersion().compareTo(targetCompatibilityVersion) > 0) {
                    return null;
                }

                Method getter = null;
                try {
                    // A name that already starts with "is" is used as is; other names try "get"
                    // first, then "is".
                    if (desc.vmGetterName().startsWith("is")) {
                        getter = source.getClass().getMethod(desc.vmGetterName());
                    } else {
                        try {
                            getter = source.getClass().getMethod("get" + desc.vmGetterName());
                        } catch (NoSuchMethodException ex) {
                            getter = source.getClass().getMethod("is" + desc.vmGetterName());
                        }
                    }

                    return getter.invoke(source);
                } catch (SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
                    throw new ActionException(ActionException.FailureReason.ATTRIBUTE_OPERATION, desc.vmGetterName(), ex);
                } catch (NoSuchMethodException ex) {
                    return null;
                }
            }
        }

        throw new ActionException(ActionException.FailureReason.ATTRIBUTE_OPERATION, attribute);
    }

    /**
     * Reads the property from source and compares it with target's current value; when they
     * differ, it writes the source value into destination. target may be null. Returns false only
     * when destination was written and true when it was left unchanged.
     */
    public static <S, T, D> boolean replicateIfNeeded(AttributeDescriptor attribute, S source, T target, D destination, OperationTicket ticket) throws ActionException {
        // Skipped when replication is disabled or the descriptor's version sorts after the
        // ticket's version.
        if (false == attribute.shouldReplicate() || attribute.getApiVersion().compareTo(ticket.getApiVersion()) > 0) {
            return true;
        }

        Method sourceGetter = null;
        try {
            try {
                sourceGetter = source.getClass().getMethod("get" + attribute.vmGetterName());
            } catch (NoSuchMethodException ex) {
                sourceGetter = source.getClass().getMethod("is" + attribute.vmGetterName());
            }
        } catch (SecurityException ex) {
            throw new ActionException(ActionException.FailureReason.ATTRIBUTE_OPERATION, attribute.vmGetterName(), ex);
        } catch (NoSuchMethodException ex) {
            // A source without the getter means there is nothing to replicate.
            return true;
        }

        try {
            Method targetGetter = null;
            if (null != target) {
                try {
                    targetGetter = target.getClass().getMethod("get" + attribute.vmGetterName());
                } catch (NoSuchMethodException ex) {
                    targetGetter = target.getClass().getMethod("is" + attribute.vmGetterName());
                }
            }

            // The setter is looked up with the getter's return type even though it is only used
            // for clearing. If it is missing, the whole attribute is skipped and true is returned.
            Method setter = destination.getClass().getMethod("set" + attribute.vmSetterName(), sourceGetter.getReturnType());
            Object value = sourceGetter.invoke(source);

            if (null != value) {
                Object valueTarget = null != targetGetter ? targetGetter.invoke(target) : null;

                // Equal values need no write; a null target or a null target value always leads to
                // a write.
                if (null != target && null != valueTarget && false != attribute.equals(value, valueTarget, ticket)) {
                    return true;
                }

                // Goes through setVmSpecAttribute, which may choose a different setter overload
                // than the one found above, for example a short one.
                attribute.replicate(value, destination, ticket);

                return false;
            } else if (null != target && null != targetGetter.invoke(target) && false == attribute.shouldRespectDefault()) {
                // The array wrapper passes one null argument; a bare null would be taken as a null
                // argument array.
                setter.invoke(destination, new Object[]{null});

                return false;
            }
        } catch (SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            throw new ActionException(ActionException.FailureReason.ATTRIBUTE_OPERATION, attribute.vmSetterName(), ex);
        } catch (NoSuchMethodException ex) {
            return true;
        }

        return true;
    }

    /**
     * Same result contract as replicateIfNeeded, but source is a protobuf message. A singular
     * field's presence comes from has<Name>, and a repeated field's comes from get<Name>Count.
     */
    public static <M extends MessageLite, T, D> boolean replicateByBackupIfNeeded(AttributeDescriptor attribute, M source, T target, D destination, OperationTicket ticket) throws ActionException {
        if (false == attribute.shouldReplicate() || attribute.getApiVersion().compareTo(ticket.getApiVersion()) > 0) {
            return true;
        }

        Method check = null;
        boolean isList = false;
        try {
            check = source.getClass().getMethod("has" + attribute.backupName());
        } catch (SecurityException ex) {
            throw new ActionException(ActionException.FailureReason.ATTRIBUTE_OPERATION, attribute.backupName(), ex);
        } catch (NoSuchMethodException ex) {
            try {
                // A Count accessor marks the field as repeated; with neither accessor, the
                // attribute is skipped.
                check = source.getClass().getMethod("get" + attribute.backupName() + "Count");
                isList = true;
            } catch (SecurityException ex2) {
                throw new ActionException(ActionException.FailureReason.ATTRIBUTE_OPERATION, attribute.backupName(), ex);
            } catch (NoSuchMethodException ex2) {
                return true;
            }
        }

        Method sourceGetter = null;
        try {
            if (isList) {
                // Repeated fields are read as a whole list through get<Name>List.
                sourceGetter = source.getClass().getMethod("get" + attribute.backupName() + "List");
            } else {
                sourceGetter = source.getClass().getMethod("get" + attribute.backupName());
            }
        } catch (SecurityException ex) {
            throw new ActionException(ActionException.FailureReason.ATTRIBUTE_OPERATION, attribute.backupName(), ex);
        } catch (NoSuchMethodException ex) {
            return true;
        }

        try {
            Method targetGetter = null;
            if (null != target) {
                try {
                    targetGetter = target.getClass().getMethod("get" + attribute.vmGetterName());
                } catch (NoSuchMethodException ex) {
                    targetGetter = target.getClass().getMethod("is" + attribute.vmGetterName());
                }
            }

            // targetGetter is null when target is null; the setter is then not needed, since it
            // is only used to clear a value the target holds.
            Method setter = null != targetGetter ? destination.getClass().getMethod("set" + attribute.vmSetterName(), targetGetter.getReturnType()) : null;

            // A field that is absent, or a list with zero entries, skips the block, so the
            // destination is left as it was and true is returned.
            if ((isList && ((Integer) check.invoke(source)) > 0) || (!isList && (Boolean) check.invoke(source) == true)) {
                Object value = sourceGetter.invoke(source);

                if (null != value) {
                    Object valueTarget = null != targetGetter ? targetGetter.invoke(target) : null;

                    if (null != target && null != valueTarget && false != attribute.backupEquals(value, valueTarget, ticket)) {
                        return true;
                    }

                    // Written through restore's path, which is setVmSpecAttribute.
                    attribute.replicateFromBackup(value, destination, ticket);

                    return false;
                } else if (null != target && null != targetGetter.invoke(target) && false == attribute.shouldRespectDefault()) {
                    setter.invoke(destination, new Object[] { null });

                    return false;
                }
            }

        } catch (SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            throw new ActionException(ActionException.FailureReason.ATTRIBUTE_OPERATION, attribute.backupName(), ex);
        } catch (NoSuchMethodException ex) {
            return true;
        }

        return true;
    }

    /**
     * Writes one VM property into a protobuf builder. Only the version is checked here, not
     * shouldReplicate. A missing getter or a null value leaves the builder field unset.
     */
    public static <S, B extends MessageLiteOrBuilder> void backup(AttributeDescriptor attribute, S source, B target, OperationTicket ticket) throws ActionException {
        if (attribute.getApiVersion().compareTo(ticket.getApiVersion()) > 0) {
            return;
        }
        
        Method getter = null;
        try {
            try {
                getter = source.getClass().getMethod("get" + attribute.vmGetterName());
            } catch (NoSuchMethodException ex) {
                getter = source.getClass().getMethod("is" + attribute.vmGetterName());
            }
        } catch (SecurityException ex) {
            throw new ActionException(ActionException.FailureReason.ATTRIBUTE_OPERATION, attribute.vmGetterName(), ex);
        } catch (NoSuchMethodException ex) {
            // A source without this property is silently skipped.
            return;
        }

        Object value = null;
        try {
            value = getter.invoke(source);
        } catch (SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            throw new ActionException(ActionException.FailureReason.ATTRIBUTE_OPERATION, attribute.vmGetterName(), ex);
        }
        
        if (null != value) {
            attribute.backup(value, target, ticket);
        }
    }

    /**
     * Reverse of backup: copies a field from a protobuf message into target, but only when the
     * field is present or the list is non-empty.
     */
    public static <M extends MessageLite, S> void restore(AttributeDescriptor attribute, M source, S target, OperationTicket ticket) throws ActionException {
        // Restore can be turned off per descriptor through setShouldRestore.
        if(false == attribute.shouldRestore() || attribute.getApiVersion().compareTo(ticket.getApiVersion()) > 0) {
            return;
        }
            
        Method check = null;
        boolean isList = false; 
        try {
            check = source.getClass().getMethod("has" + attribute.backupName());
        } catch (SecurityException ex) {
            throw new ActionException(ActionException.FailureReason.ATTRIBUTE_OPERATION, attribute.backupName(), ex);
        } catch (NoSuchMethodException ex) {
            try {
                check = source.getClass().getMethod("get" + attribute.backupName() + "Count");
                isList = true;
            } catch (SecurityException ex2) {
                throw new ActionException(ActionException.FailureReason.ATTRIBUTE_OPERATION, attribute.backupName(), ex);
            } catch (NoSuchMethodException ex2) {
                return;
            }
        }
        
        Method getter = null;
        try {
            if (isList) {
                getter = source.getClass().getMethod("get"+ attribute.backupName() + "List");
            } else {
                getter = source.getClass().getMethod("get" + attribute.backupName());
            }
        } catch (SecurityException ex) {
            throw new ActionException(ActionException.FailureReason.ATTRIBUTE_OPERATION, attribute.backupName(), ex);
        } catch (NoSuchMethodException ex) {
            return;
        }

        try {
            // The has accessor returns a boxed boolean and the Count accessor a boxed int, which
            // is why the casts are needed.
            if ((true == isList && ((Integer)check.invoke(source)).intValue() > 0) || (false == isList && (Boolean)check.invoke(source))) {
                Object value = getter.invoke(source);
                
                if (null != value) {
                    // Protobuf getters normally return a default rather than null; the null check
                    // guards against other implementations.
                    attribute.restore(value, target, ticket);
                }
            }
        } catch (SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            throw new ActionException(ActionException.FailureReason.ATTRIBUTE_OPERATION, attribute.backupName(), ex);
        }
    }
}
