package com.ralvidex.nbr.controller.aws;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.company.product.api.plugin.factory.services.metadata.ProductMetadata;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.aws.job.replication.AwsEc2ReplicationJob;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ralvidex.nbr.controller.aws.execution.AttachVolumesAction;
import com.ralvidex.nbr.controller.aws.replication.Ec2ReplicationFinishedJobStateInfoImpl;
import com.ralvidex.nbr.controller.nutanix.JobListeners;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import standin.director.SavepointMetadataListener;
import standin.director.Start;
import standin.ec2.Ec2Inventory;
import standin.ec2.Ec2StandIn;
import standin.transporter.Savepoints;
import standin.transporter.TransporterStandIn;

/**
 * The AWS plug-in joined as the Start joins it: the Transporter stand-in and the EC2 stand-in share one
 * root, the SDK reaches the EC2 stand-in through its proxy settings, and the account holds the instance
 * "i-0web" (root volume "vol-0root" at /dev/xvda, data volume "vol-0data" at /dev/sdb, each a file with
 * text) and the instance "i-0transporter" that the Transporter stand-in runs on, all in eu-west-1a.
 */
class Ec2Fixture implements AutoCloseable {

    static final Gson GSON = new Gson();
    static final String ACCOUNT = "{region: 'eu-west-1', accessKey: 'AKIAEXAMPLE', secretKey: 'secret'}";

    final File root;
    final TransporterStandIn transporter;
    final Ec2StandIn ec2;
    final Ec2Inventory inventory;
    final PluginImpl plugin = new PluginImpl();
    final JobListeners director = new JobListeners();

    Ec2Fixture(File root, File localStorage) throws Exception {
        this.root = root;
        transporter = new TransporterStandIn(0, root);
        ec2 = new Ec2StandIn(0, root).routeSdk();
        inventory = ec2.inventory();
        inventory.setUser("210987654321", "backup");
        inventory.addInstanceType("t3.micro", "nitro");
        inventory.addInstanceType("t2.medium", "xen");
        inventory.addSubnet(GSON.fromJson("{subnetId: 'subnet-0a', vpcId: 'vpc-0a', zone: 'eu-west-1a', cidrBlock: '10.0.1.0/24'}", Ec2Inventory.Subnet.class));
        volume("vol-0root", 8, "root disk of web");
        volume("vol-0data", 4, "data disk of web");
        volume("vol-0transporter", 8, "");
        inventory.addInstance(GSON.fromJson("{instanceId: 'i-0web', imageId: 'ami-0base', instanceType: 't3.micro', zone: 'eu-west-1a',"
                + " subnetId: 'subnet-0a', vpcId: 'vpc-0a', privateIp: '10.0.1.5', securityGroups: ['sg-0web'], tags: {Name: 'web'},"
                + " devices: {'/dev/xvda': 'vol-0root', '/dev/sdb': 'vol-0data'}}", Ec2Inventory.Instance.class));
        inventory.addInstance(GSON.fromJson("{instanceId: 'i-0transporter', imageId: 'ami-0base', instanceType: 't2.medium', zone: 'eu-west-1a',"
                + " subnetId: 'subnet-0a', vpcId: 'vpc-0a', privateIp: '10.0.1.4', transporter: true, devices: {'/dev/xvda': 'vol-0transporter'}}",
                Ec2Inventory.Instance.class));

        JsonObject settings = new JsonObject();
        settings.addProperty("initEndpointTimeout", 10);
        settings.addProperty("transporterMinConnectTimeout", 5);
        plugin.setLogService(Start.logService());
        plugin.setSettingsService(Start.settings(settings));
        plugin.setProductMetadataService(Start.metadata(new ProductMetadata().setProductName("director").setUserAgent("director/1.0").setPluginLocalStorage(localStorage)));
    }

    private void volume(String id, int size, String text) throws Exception {
        File file = inventory.volumeFile(id);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        inventory.addVolume(GSON.fromJson("{volumeId: '" + id + "', zone: 'eu-west-1a', size: " + size + ", type: 'gp3'}", Ec2Inventory.Volume.class));
    }

    /**
     * Runs a job as the director does. The job's fixed wait for attached volumes to show up in the
     * Transporter's system (a minute) is cut short, as an interrupt would: the stand-in's devices are there
     * as soon as the volumes are attached.
     */
    ExtendedCallResult execute(Job job) throws InterruptedException {
        Thread runner = Thread.currentThread();
        AtomicBoolean done = new AtomicBoolean();
        Thread watcher = new Thread(() -> {
            while (!done.get()) {
                if (waitsForDevices(runner.getStackTrace())) {
                    runner.interrupt();
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        watcher.start();
        try {
            return plugin.execute(director.execute(job).setJobSavepointMetadataListener(new SavepointMetadataListener()));
        } finally {
            done.set(true);
            watcher.join();
            Thread.interrupted();
        }
    }

    private static boolean waitsForDevices(StackTraceElement[] stack) {
        for (StackTraceElement frame : stack) {
            if (!frame.getClassName().equals(Thread.class.getName())) {
                return frame.getClassName().equals(AttachVolumesAction.class.getName());
            }
        }
        return false;
    }

    String transporterJson() {
        return "{host: '127.0.0.1', port: " + transporter.getPort() + ", uuid: 'transporter-1', instanceId: 'i-0transporter',"
                + " dataPortRangeStart: 0, dataPortRangeEnd: 0}";
    }

    /** A repository folder that the Transporter stand-in holds, made through the plug-in's repository service. */
    PluginBackupRepository repository(String path) {
        PluginBackupRepository repository = GSON.fromJson("{uuid: 'repo-" + path + "', type: 'LOCAL', local: true, path: '" + path
                + "', dataStorageType: 'FOREVER_INCREMENTAL', compression: 'FAST', useEncryption: false, useDeduplication: false,"
                + " backupImmutabilitySupport: false, enforceExplicitFileSystemSync: false, runUnderElevatedPrivileges: false,"
                + " hostInfo: " + transporterJson() + "}", PluginBackupRepository.class);
        plugin.getBackupRepositoryService().create(repository);
        return repository;
    }

    AwsEc2ReplicationJob replicationJob() {
        return GSON.fromJson("{uuid: 'replication-job', name: 'replication', sourceHostInfo: " + ACCOUNT + ", targetHostInfo: " + ACCOUNT
                + ", sourceVm: {instanceId: 'i-0web'}, targetAmiName: 'web replica', volumeMapping: {'vol-0root': true, 'vol-0data': true},"
                + " timestampFormat: 'yyyy-MM-dd HH-mm-ss'}", AwsEc2ReplicationJob.class);
    }

    /** Replicates i-0web and returns the replica image. */
    Ec2Inventory.Image replicate() {
        ExtendedCallResult result = plugin.execute(director.execute(replicationJob()));
        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult(), () -> String.valueOf(result.getReasonInfo()));
        String ami = ((Ec2ReplicationFinishedJobStateInfoImpl) director.finished.get(director.finished.size() - 1)).getAmiId();
        return inventory.images().get(ami);
    }

    /** The texts of the disks that a backup object's savepoints hold (its point and uploaded files left out). */
    static Set<String> disks(File object) throws IOException {
        try (Stream<Path> files = Files.walk(object.toPath())) {
            return files.filter(Files::isRegularFile)
                    .filter(path -> !path.getFileName().toString().equals(Savepoints.POINT) && !path.getParent().getFileName().toString().equals(Savepoints.FILES))
                    .map(path -> {
                        try {
                            return Files.readString(path);
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    }).collect(Collectors.toSet());
        }
    }

    static String text(File file) throws Exception {
        return Files.readString(file.toPath(), StandardCharsets.UTF_8);
    }

    @Override
    public void close() throws Exception {
        ec2.close();
        transporter.close();
    }
}
