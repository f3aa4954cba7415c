// Stand-in for the vSphere SDK data object TaskInfo (a plain class).
package com.vmware.vim25;

public class TaskInfo extends DynamicData {
    public String key;

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public ManagedObjectReference task;

    public ManagedObjectReference getTask() {
        return this.task;
    }

    public void setTask(ManagedObjectReference task) {
        this.task = task;
    }

    public String name;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TaskInfoState state;

    public TaskInfoState getState() {
        return this.state;
    }

    public void setState(TaskInfoState state) {
        this.state = state;
    }

    public Object result;

    public Object getResult() {
        return this.result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public LocalizedMethodFault error;

    public LocalizedMethodFault getError() {
        return this.error;
    }

    public void setError(LocalizedMethodFault error) {
        this.error = error;
    }

    public Integer progress;

    public Integer getProgress() {
        return this.progress;
    }

    public void setProgress(Integer progress) {
        this.progress = progress;
    }
}
