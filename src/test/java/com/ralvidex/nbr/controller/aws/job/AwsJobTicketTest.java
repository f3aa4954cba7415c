package com.ralvidex.nbr.controller.aws.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.company.product.api.plugin.plugins.aws.common.Constants;
import com.company.product.api.plugin.plugins.aws.job.backup.AwsEc2BackupJob;
import com.company.product.api.plugin.plugins.aws.job.recovery.backup.AwsEc2BackupRecoveryJob;
import com.ralvidex.nbr.controller.execution.ActionException;

import org.junit.jupiter.api.Test;

class AwsJobTicketTest {

    private static String temporaryVolumeType(Constants.EC2_VOLUME_TYPE type) throws ActionException {
        AwsEc2BackupJob job = new AwsEc2BackupJob();
        job.setTemporaryVolumeType(type);
        return new AwsJobTicket(job, () -> false).getTemporaryVolumeType();
    }

    @Test
    void temporaryVolumesTakeTheEc2TypeOfTheBackupSetting() throws ActionException {
        assertEquals("standard", temporaryVolumeType(Constants.EC2_VOLUME_TYPE.MAGNETIC));
        assertEquals("gp2", temporaryVolumeType(Constants.EC2_VOLUME_TYPE.GP2_SSD));
        assertEquals("gp3", temporaryVolumeType(Constants.EC2_VOLUME_TYPE.GP3_SSD));
        assertThrows(ActionException.class, () -> new AwsJobTicket(new AwsEc2BackupRecoveryJob(), () -> false).getTemporaryVolumeType());
    }
}
