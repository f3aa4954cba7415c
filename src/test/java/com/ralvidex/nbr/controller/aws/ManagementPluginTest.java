package com.ralvidex.nbr.controller.aws;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.plugin.factory.services.metadata.ProductMetadata;
import com.company.product.api.plugin.features.volatiles.call.RemoveVolatileObjectRequest;
import com.company.product.api.plugin.plugins.aws.common.Constants;
import com.company.product.api.plugin.plugins.aws.job.common.AwsAccountInfo;
import com.company.product.api.plugin.plugins.aws.management.call.DestroySavepointsRequest;
import com.company.product.api.plugin.plugins.nutanix.common.NutanixHypervisorHostInfo;
import com.google.gson.JsonObject;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.director.Start;

/** What the management service refuses or answers before it would make any EC2 call. */
class ManagementPluginTest {

    private final ManagementPlugin plugin = new ManagementPlugin();

    @BeforeEach
    void services() {
        plugin.setLogService(Start.logService());
        plugin.setSettingsService(Start.settings(new JsonObject()));
        plugin.setProductMetadataService(Start.metadata(new ProductMetadata().setProductName("director")));
    }

    private static AwsAccountInfo account() {
        AwsAccountInfo account = new AwsAccountInfo();
        account.setRegion("eu-west-1");
        account.setAccessKey("AKIAEXAMPLE");
        account.setSecretKey("secret");
        return account;
    }

    private void refused(Object endpoint, Constants.TYPE type, String identifier) {
        RemoveVolatileObjectRequest request = new RemoveVolatileObjectRequest().setEndpointInfo(endpoint).setObjectType(type)
                .setObjectIdentifier(identifier);
        assertThrows(IllegalArgumentException.class, () -> plugin.remove(request), type + " " + identifier);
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

    @Test
    void destroyingNoSavepointsSucceeds() {
        assertTrue(plugin.destroySavepoints(new DestroySavepointsRequest().setAwsAccountInfo(account()).setInstanceId("i-1")
                .setSavepointIds(List.of())).isSuccess());
    }
}
