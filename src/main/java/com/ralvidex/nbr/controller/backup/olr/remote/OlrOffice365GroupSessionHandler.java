/*
 * Adapts the base I/O handler for a remote group session by adding two behaviours. Progress and
 * completion callbacks first let the base class act. They then decode a Java-serialized
 * AdditionalInfo from the status block and pass the summed processed-item count to an optional
 * listener. Completion also keeps the status for getStatus. On failure, an Office 365 error
 * description carried in the status takes priority over the base handling.
 */
package com.ralvidex.nbr.controller.backup.olr.remote;

import com.company.product.api.plugin.misc.progress.ItemProgressListener;
import com.ralvidex.nbr.controller.data.AdditionalInfo;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ActionException.FailureReason;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocol.Office365Info;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status.JavaResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Objects;

public class OlrOffice365GroupSessionHandler extends ExtendedIoHandler {

    /**
     * With no listener, progressNotify returns at once, so only the base class sees progress.
     */
    public OlrOffice365GroupSessionHandler(final String currentContext) {
        this(currentContext, null);
    }

    public OlrOffice365GroupSessionHandler(final String currentContext, final ItemProgressListener progress) {
        super(currentContext);
        this.progress = progress;
    }

    @Override
    public void failed(final Status status) throws ActionException {
        // Each link (status, Java response, Office 365 info) is null-checked in turn. A
        // description that is empty or only whitespace, such as "  ", falls back to the base
        // handling. Real text is stored in the inherited error field as a GENERIC_REASON exception
        // rather than thrown.
        if (Objects.nonNull(status)) {
            final JavaResponse javaResponse = status.getJava();
            final Office365Info office365Info = Objects.nonNull(javaResponse) ? javaResponse.getOffice365() : null;
            final String errorDescription = Objects.nonNull(office365Info) ? office365Info.getErrorDescription() : null;
            if (Objects.nonNull(errorDescription) && !errorDescription.trim().isEmpty()) {
                error = new ActionException(FailureReason.GENERIC_REASON, errorDescription);
            } else {
                super.failed(status);
            }
        } else {
            super.failed(status);
        }
    }

    @Override
    public void progress(final Status status) throws ActionException {
        super.progress(status);
        progressNotify(status);
    }

    @Override
    public void completed(final Status status) throws ActionException {
        // The base class runs first; if it throws, the status is neither recorded nor reported.
        super.completed(status);
        this.status = status;
        progressNotify(status);
    }

    /**
     * Null until completed has run.
     */
    public Status getStatus() {
        return status;
    }

    private void progressNotify(final Status status) {
        if (Objects.isNull(progress)) {
            return;
        }

        // Any exception here is caught below and discarded, so a bad block only skips this update.
        // That includes a null block, a rejected class or a failed cast.
        try (final ObjectInputStream ois = newObjectInput(status.getBlock().newInput())) {
            final AdditionalInfo additionalInfo = (AdditionalInfo) ois.readObject();
            // A null step count counts as zero: steps with 3, null and 5 processed items give a
            // total of 8.
            final int total = additionalInfo.getStepInfos().stream()
                .mapToInt(stepInfo -> {
                    final Long countProgress = stepInfo.getProcessedItem();
                    return (int) (Objects.nonNull(countProgress) ? countProgress : 0);
                })
                .sum();

            if (total > 0) {
                progress.update(total, status.getProgress());
            }
        } catch (final Exception ignored) {
        }
    }

    private static ObjectInputStream newObjectInput(final InputStream input) throws IOException {
        return new ObjectInputStream(input) {
            @Override
            protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // Leading array markers are stripped so the element type is checked.
                // "[Ljava.lang.String;" becomes "java.lang.String;", and "[I" becomes "I", a
                // single letter for a primitive array.
                final String name = desc.getName().replaceFirst("^\\[+L?", "");
                if (name.length() == 1 || name.startsWith("java.") || name.startsWith("com.ralvidex.")
                        || name.startsWith("com.company.")) {
                    return super.resolveClass(desc);
                }
                // Any class outside these prefixes ends deserialization before it is loaded.
                throw new InvalidClassException(desc.getName(), "Unexpected class in status block");
            }
        };
    }

    private Status status;
    private ItemProgressListener progress;
}
