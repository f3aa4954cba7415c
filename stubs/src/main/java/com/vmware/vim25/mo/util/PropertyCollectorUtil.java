// Stand-in for the vSphere SDK PropertyCollectorUtil helpers that build property collector specs.
package com.vmware.vim25.mo.util;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.SelectionSpec;

public class PropertyCollectorUtil {
    public static ObjectSpec creatObjectSpec(ManagedObjectReference mor, Boolean skip, SelectionSpec[] selectSet) {
        ObjectSpec spec = new ObjectSpec();
        spec.setObj(mor);
        spec.setSkip(skip);
        spec.setSelectSet(selectSet);
        return spec;
    }

    public static PropertySpec createPropertySpec(String type, boolean allProp, String[] pathSet) {
        PropertySpec spec = new PropertySpec();
        spec.setType(type);
        spec.setAll(allProp);
        spec.setPathSet(pathSet);
        return spec;
    }
}
