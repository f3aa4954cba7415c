// Stands in for the director's names of a mounted backup's disks and partitions in the archive that a file-level download makes.
package standin.director;

import com.company.product.api.plugin.features.flr.call.FlrDownloadRequest;
import com.company.product.api.plugin.features.flr.call.FlrOpenResult;
import com.company.product.api.plugin.features.flr.model.FlrDisk;
import com.company.product.api.plugin.features.flr.model.FlrPartition;

import java.util.HashMap;
import java.util.Map;

/**
 * Names each disk that an open reported "disk N" and each of its partitions "partition N" (counted from 1, in the
 * order reported); a uuid that the open did not report keeps its uuid.
 */
public class FlrNames implements FlrDownloadRequest.Resolver {

    private final Map<String, String> names = new HashMap<>();

    public FlrNames(FlrOpenResult open) {
        FlrDisk[] disks = open.getDisks();
        for (int i = 0; i < disks.length; i++) {
            names.put(disks[i].getUuid(), "disk " + (i + 1));
            FlrPartition[] partitions = null == disks[i].getPartitions() ? new FlrPartition[0] : disks[i].getPartitions();
            for (int j = 0; j < partitions.length; j++) {
                names.put(partitions[j].getUuid(), "partition " + (j + 1));
            }
        }
    }

    @Override
    public String diskToName(String diskUuid) {
        return names.getOrDefault(diskUuid, diskUuid);
    }

    @Override
    public String partitionToName(String partitionUuid) {
        return names.getOrDefault(partitionUuid, partitionUuid);
    }
}
