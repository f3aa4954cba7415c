package com.ralvidex.nbr.controller.nutanix;

import com.company.product.api.plugin.features.job.call.CloseJobRequest;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.JobVolatileObjectListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;
import com.ralvidex.nbr.controller.EventRecorder;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import standin.director.SavepointMetadataListener;

/** The director's side of a job call: listeners that record what the plug-in reports. */
public class JobListeners {

    public final List<FinishedJobStateInfo> finished = new ArrayList<>();
    public final EventRecorder posted = new EventRecorder();
    public final List<ReportCreationRequest> created = new ArrayList<>();
    public final List<ReportRemovalRequest> removed = new ArrayList<>();
    public final List<byte[]> customStates = new ArrayList<>();

    public ExecuteJobRequest execute(Job job) {
        return new ExecuteJobRequest().setJob(job).setJobStopListener(() -> false).setJobProgressListener(progress())
                .setJobVolatileObjectListener(watchdog()).setJobEventListener(posted).setCustomStateListener(custom())
                .setJobSavepointMetadataListener(new SavepointMetadataListener());
    }

    public CloseJobRequest close(Job job) {
        CloseJobRequest request = new CloseJobRequest();
        request.setJob(job);
        request.setStopListener(() -> false);
        request.setJobVolatileObjectListener(watchdog());
        request.setJobEventListener(posted);
        request.setCustomStateListener(custom());
        return request;
    }

    public JobCustomStateListener custom() {
        return customStates::add;
    }

    /** Keeps a savepoint's metadata as it is. */

    private JobProgressListener progress() {
        return (JobProgressListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { JobProgressListener.class },
                (proxy, method, args) -> {
                    if (null != args && 1 == args.length && args[0] instanceof FinishedJobStateInfo info) {
                        finished.add(info);
                    }
                    return null;
                });
    }

    private JobVolatileObjectListener watchdog() {
        return new JobVolatileObjectListener() {
            @Override
            public boolean reportCreation(ReportCreationRequest request) {
                return created.add(request);
            }

            @Override
            public boolean reportRemoval(ReportRemovalRequest request) {
                return removed.add(request);
            }

            @Override
            public boolean reportObsolete(com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportObsoleteRequest request) {
                return true;
            }

            @Override
            public void reportUnknown(com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportObsoleteRequest request) {
            }
        };
    }

}
