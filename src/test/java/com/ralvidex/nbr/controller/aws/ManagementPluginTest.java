package com.ralvidex.nbr.controller.aws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.plugin.features.volatiles.call.RemoveVolatileObjectRequest;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.plugins.aws.common.Constants;
import com.company.product.api.plugin.plugins.aws.job.common.AwsAccountInfo;
import com.company.product.api.plugin.plugins.aws.management.AwsManagementService;
import com.company.product.api.plugin.plugins.aws.management.call.DestroySavepointsRequest;
import com.company.product.api.plugin.plugins.nutanix.common.NutanixHypervisorHostInfo;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ec2.Ec2Inventory;

/** The management calls, on the account that the EC2 stand-in holds. */
class ManagementPluginTest {

    @TempDir
    File root;

    @TempDir
    File localStorage;

    private Ec2Fixture aws;
    private AwsManagementService management;

    @BeforeEach
    void start() throws Exception {
        aws = new Ec2Fixture(root, localStorage);
        management = aws.plugin.getAwsManagementService();
    }

    @AfterEach
    void stop() throws Exception {
        aws.close();
    }

    private static AwsAccountInfo account() {
        return Ec2Fixture.GSON.fromJson(Ec2Fixture.ACCOUNT, AwsAccountInfo.class);
    }

    private void remove(Object endpoint, Constants.TYPE type, String identifier) throws GenericException {
        management.remove(new RemoveVolatileObjectRequest().setEndpointInfo(endpoint).setObjectType(type).setObjectIdentifier(identifier));
    }

    @Test
    void destroyingASavepointRemovesItsImageAndSnapshots() throws Exception {
        Ec2Inventory.Image image = aws.replicate();

        assertTrue(management.destroySavepoints(new DestroySavepointsRequest().setAwsAccountInfo(account()).setInstanceId("i-0web")
                .setSavepointIds(List.of(image.tags.get("Ralvidex.RecoveryPoint")))).isSuccess());

        assertFalse(aws.inventory.images().containsKey(image.imageId));
        for (String snapshot : image.snapshots.values()) {
            assertFalse(aws.inventory.snapshots().containsKey(snapshot));
            assertFalse(aws.inventory.snapshotFile(snapshot).exists());
        }
    }

    @Test
    void removalDeletesTheObjectOfEachKind() throws Exception {
        Ec2Inventory.Image image = aws.replicate();
        String snapshot = image.snapshots.get("/dev/sdb");

        remove(account(), Constants.TYPE.AMI, image.imageId);
        remove(account(), Constants.TYPE.SNAPSHOT, snapshot);
        remove(account(), Constants.TYPE.VOLUME, "vol-0data");
        remove(account(), Constants.TYPE.INSTANCE, "i-0web");

        assertFalse(aws.inventory.images().containsKey(image.imageId));
        assertFalse(aws.inventory.snapshots().containsKey(snapshot));
        assertFalse(aws.inventory.volumes().containsKey("vol-0data"), "the attached volume is detached, then deleted");
        assertFalse(aws.inventory.volumeFile("vol-0data").exists());
        assertEquals("terminated", aws.inventory.instances().get("i-0web").state);
    }

    private void refused(Object endpoint, Constants.TYPE type, String identifier) {
        assertThrows(IllegalArgumentException.class, () -> remove(endpoint, type, identifier), type + " " + identifier);
    }

    @Test
    void removalNeedsAnAwsAccountAndAnIdentifierOfTheRightKind() {
        refused(null, Constants.TYPE.VOLUME, "vol-1");
        refused(new NutanixHypervisorHostInfo(), Constants.TYPE.VOLUME, "vol-1");

        refused(account(), Constants.TYPE.AMI, "snap-1");
        refused(account(), Constants.TYPE.INSTANCE, "ami-1");
        refused(account(), Constants.TYPE.SNAPSHOT, "vol-1");
        refused(account(), Constants.TYPE.VOLUME, "i-1");
    }
}
