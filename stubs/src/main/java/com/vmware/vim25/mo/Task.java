// Stand-in for the vSphere SDK managed object Task: operations on the in-memory inventory run when they are started.
package com.vmware.vim25.mo;

import com.vmware.vim25.LocalizedMethodFault;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.MethodFault;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

public class Task extends ExtensibleManagedObject {
    public static final String SUCCESS = "success";

    public Task(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    static Task run(ServerConnection sc, ManagedObjectReference entity, String name, ManagedObject.TaskBody body) {
        TaskInfo info = new TaskInfo();
        info.setName(name);
        info.setState(TaskInfoState.RUNNING);
        Map<String, Object> props = new HashMap<>();
        props.put("info", info);
        ManagedObjectReference mor = sc.getInventory().create("Task", props);
        info.setKey(mor.getValue());
        info.setTask(mor);
        try {
            info.setResult(body.run());
            info.setState(TaskInfoState.SUCCESS);
        } catch (Exception ex) {
            LocalizedMethodFault fault = new LocalizedMethodFault();
            fault.setFault(ex instanceof MethodFault ? (MethodFault) ex : null);
            fault.setLocalizedMessage(String.valueOf(ex.getMessage()));
            info.setError(fault);
            info.setState(TaskInfoState.ERROR);
        }
        return new Task(sc, mor);
    }

    public TaskInfo getTaskInfo() throws RemoteException {
        return (TaskInfo) getCurrentProperty("info");
    }

    public String waitForTask() {
        TaskInfoState state = ((TaskInfo) getCurrentProperty("info")).getState();
        return TaskInfoState.SUCCESS == state ? SUCCESS : state.toString();
    }

    public void cancelTask() throws RemoteException {
        TaskInfo info = getTaskInfo();
        if (TaskInfoState.RUNNING == info.getState() || TaskInfoState.QUEUED == info.getState()) {
            info.setState(TaskInfoState.ERROR);
        }
    }
}
