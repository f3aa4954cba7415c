// Stands in for the director's savepoint metadata listener: rewrites the metadata JSON of a savepoint that a backup commits.
package standin.director;

import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.listeners.JobSavepointMetadataListener;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

/**
 * The metadata is the JSON object that the director handed the job (a backup's source VM metadata):
 * updateExpiredDate moves its "expiredDate" on by the given milliseconds, updateBackupEncryptionInfo
 * keeps it as it is (the director's encryption details are not here). Empty metadata is an empty object.
 */
public class SavepointMetadataListener implements JobSavepointMetadataListener {

    private static final String EXPIRED_DATE = "expiredDate";

    @Override
    public byte[] updateBackupEncryptionInfo(StatefulJob job, String savepointMetadata) {
        return json(savepointMetadata).toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public byte[] updateExpiredDate(String savepointMetadata, long extendedExpiredDate) {
        JsonObject metadata = json(savepointMetadata);
        if (metadata.has(EXPIRED_DATE)) {
            metadata.addProperty(EXPIRED_DATE, metadata.get(EXPIRED_DATE).getAsLong() + extendedExpiredDate);
        }
        return metadata.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static JsonObject json(String metadata) {
        return null == metadata || metadata.isBlank() ? new JsonObject() : JsonParser.parseString(metadata).getAsJsonObject();
    }
}
