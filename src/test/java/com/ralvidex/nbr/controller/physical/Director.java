package com.ralvidex.nbr.controller.physical;

import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadata;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.job.call.CloseJobRequest;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.JobVolatileObjectListener;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;
import com.company.product.api.plugin.misc.jvm.JvmArgumentsProvider;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ralvidex.nbr.controller.EventRecorder;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;

import standin.director.SavepointMetadataListener;
import standin.director.Start;

/**
 * The director's side of a job run in the tests: hands a plug-in the host services as the start does
 * and records what the plug-in reports through the listeners of one execute or close call.
 */
public class Director {
    public static final Gson GSON = new Gson();

    /** Custom states reported, in order (null stands for a cleared state). */
    public final List<byte[]> states = new ArrayList<>();
    public final List<FinishedJobStateInfo> finished = new ArrayList<>();
    public final EventRecorder posted = new EventRecorder();
    /** Volatile objects registered or released, as "method:args". */
    public final List<String> volatiles = new ArrayList<>();

    public static <T extends Plugin> T start(T plugin, java.io.File localStorage) {
        JsonObject settings = new JsonObject();
        settings.addProperty("initEndpointTimeout", 5);
        settings.addProperty("transporterMinConnectTimeout", 2);
        plugin.setLogService(Start.logService());
        plugin.setSettingsService(Start.settings(settings));
        plugin.setProductMetadataService(Start.metadata(new ProductMetadata().setProductName("director").setPluginLocalStorage(localStorage)));
        plugin.setLocalizationService(new LocalizationService() { });
        plugin.setJvmArgumentsProvider(new JvmArgumentsProvider() {
            @Override
            public List<String> getJvmArguments(boolean debugMode) {
                return List.of("-Xmx64m");
            }

            @Override
            public int getJvmRamRequirement() {
                return 64;
            }

            @Override
            public String getAdditionalJtrRequestParameters() {
                return "";
            }
        });
        return plugin;
    }

    public static String transporter(int port) {
        return "{host: '127.0.0.1', port: " + port + ", uuid: 'transporter-1', role: 'TARGET', dataPortRangeStart: 0, dataPortRangeEnd: 0}";
    }

    public static String repository(int port, String path) {
        return "{uuid: 'repo-" + path + "', type: 'LOCAL', local: true, path: '" + path + "', dataStorageType: 'FOREVER_INCREMENTAL',"
                + " compression: 'FAST', useEncryption: false, useDeduplication: false, backupImmutabilitySupport: false,"
                + " enforceExplicitFileSystemSync: false, runUnderElevatedPrivileges: false, hostInfo: " + transporter(port) + "}";
    }

    /** The request of one run of the job, started now as the director stamps it. */
    public ExecuteJobRequest execute(Job job) {
        if (job instanceof StatefulJob stateful && null == stateful.getJobStartDate()) {
            stateful.setJobStartDate(DateTime.now());
        }
        return new ExecuteJobRequest().setJob(job)
                .setJobStopListener(stop())
                .setJobProgressListener(progress())
                .setJobVolatileObjectListener(record(JobVolatileObjectListener.class))
                .setJobEventListener(posted)
                .setCustomStateListener(states::add)
                .setJobSavepointMetadataListener(new SavepointMetadataListener());
    }

    public CloseJobRequest close(Job job) {
        return new CloseJobRequest().setJob(job).setStopListener(stop())
                .setJobVolatileObjectListener(record(JobVolatileObjectListener.class))
                .setJobEventListener(posted).setCustomStateListener(states::add);
    }

    public Job.JobState lastState() {
        return finished.get(finished.size() - 1).getState();
    }

    private static JobStopListener stop() {
        return () -> false;
    }

    private JobProgressListener progress() {
        return (JobProgressListener) Proxy.newProxyInstance(Director.class.getClassLoader(), new Class<?>[] { JobProgressListener.class },
                (proxy, method, args) -> {
                    if (null != args && 1 == args.length && args[0] instanceof FinishedJobStateInfo info) {
                        finished.add(info);
                    }
                    return null;
                });
    }

    private <T> T record(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(Director.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            if (method.getDeclaringClass() != Object.class) {
                volatiles.add(method.getName() + ":" + (null == args ? "" : Arrays.toString(args)));
            }
            return method.getReturnType() == boolean.class ? true : null;
        }));
    }

    public static <T> T empty(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(Director.class.getClassLoader(), new Class<?>[] { type },
                (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null));
    }
}
