package com.ralvidex.nbr.controller.vcloud;

import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadata;
import com.company.product.api.plugin.features.job.call.CloseJobRequest;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.JobVolatileObjectListener;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;
import com.company.product.api.plugin.features.repository.RepositoryService;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.ralvidex.nbr.controller.EventRecorder;
import com.ralvidex.nbr.controller.PluginBase;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import standin.director.SavepointMetadataListener;
import standin.director.Start;
import standin.transporter.TransporterStandIn;

/**
 * The director's side of a vCloud or VME job: hands a plug-in the host services, runs the
 * Transporter stand-in and records what the plug-in reports through the listeners.
 */
public final class JobRecorder implements AutoCloseable {
    public final TransporterStandIn transporter;
    public final List<FinishedJobStateInfo> finished = new ArrayList<>();
    public final List<byte[]> customStates = new ArrayList<>();
    /** Volatile objects reported, as "method:type:identifier". */
    public final List<String> volatiles = new ArrayList<>();
    public final EventRecorder events = new EventRecorder();

    public JobRecorder(File root) throws IOException {
        transporter = new TransporterStandIn(0, root);
    }

    public <T extends PluginBase> T start(T plugin, File localStorage) {
        JsonObject settings = new JsonObject();
        settings.addProperty("initEndpointTimeout", 5);
        settings.addProperty("transporterMinConnectTimeout", 2);
        plugin.setLogService(Start.logService());
        plugin.setSettingsService(Start.settings(settings));
        plugin.setProductMetadataService(Start.metadata(new ProductMetadata().setProductName("director").setPluginLocalStorage(localStorage)));
        plugin.setLocalizationService(new LocalizationService() { });
        return plugin;
    }

    public TransporterHostInfo transporterInfo() {
        TransporterHostInfo info = new TransporterHostInfo();
        info.setHost("127.0.0.1");
        info.setPort(transporter.getPort());
        info.setUuid("transporter-1");
        info.setDataPortRangeStart(0);
        info.setDataPortRangeEnd(0);
        return info;
    }

    /** A repository made by the plug-in's own repository service in a folder of the Transporter's root. */
    public PluginBackupRepository repository(RepositoryService service, String path) {
        PluginBackupRepository repository = new Gson().fromJson("{uuid: 'repo-" + path + "', type: 'LOCAL', local: true, path: '" + path
                + "', dataStorageType: 'FOREVER_INCREMENTAL', compression: 'FAST', useEncryption: false, useDeduplication: false,"
                + " backupImmutabilitySupport: false, enforceExplicitFileSystemSync: false, runUnderElevatedPrivileges: false,"
                + " hostInfo: {host: '127.0.0.1', port: " + transporter.getPort() + ", uuid: 'transporter-1'}}", PluginBackupRepository.class);
        org.junit.jupiter.api.Assertions.assertNull(service.create(repository).getError());
        return repository;
    }

    public static <J extends Job> J job(J job) {
        job.setUuid(UUID.randomUUID().toString());
        job.setName("job");
        job.setJobStartDate(org.joda.time.DateTime.now());
        return job;
    }

    public ExecuteJobRequest execute(Job job) {
        return new ExecuteJobRequest()
                .setJob(job)
                .setJobStopListener(() -> false)
                .setJobProgressListener(recorder(JobProgressListener.class))
                .setJobVolatileObjectListener(recorder(JobVolatileObjectListener.class))
                .setJobEventListener(events)
                .setCustomStateListener(customStates::add)
                .setJobSavepointMetadataListener(new SavepointMetadataListener());
    }

    public CloseJobRequest close(Job job) {
        return new CloseJobRequest()
                .setJob(job)
                .setStopListener(() -> false)
                .setJobVolatileObjectListener(recorder(JobVolatileObjectListener.class))
                .setJobEventListener(events)
                .setCustomStateListener(customStates::add);
    }

    public Job.JobState lastState() {
        return finished.get(finished.size() - 1).getState();
    }

    private <T> T recorder(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return "toString".equals(method.getName()) ? type.getSimpleName() : null;
            }
            if (type == JobVolatileObjectListener.class) {
                Object request = args[0];
                volatiles.add(method.getName() + ":" + request.getClass().getMethod("getObjectType").invoke(request) + ":"
                        + request.getClass().getMethod("getIdentifier").invoke(request));
            } else if (type == JobProgressListener.class && null != args && 1 == args.length && args[0] instanceof FinishedJobStateInfo info) {
                finished.add(info);
            }
            return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
        }));
    }

    @Override
    public void close() {
        transporter.close();
    }
}
