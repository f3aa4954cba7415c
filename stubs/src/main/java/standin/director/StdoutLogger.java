// Stands in for the director's log: a logger that writes each message to standard output.
package standin.director;

import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.helpers.MessageFormatter;

public class StdoutLogger extends LegacyAbstractLogger {

    public StdoutLogger(String name) {
        this.name = name;
    }

    @Override
    public boolean isTraceEnabled() {
        return false;
    }

    @Override
    public boolean isDebugEnabled() {
        return Boolean.getBoolean("standin.debug");
    }

    @Override
    public boolean isInfoEnabled() {
        return true;
    }

    @Override
    public boolean isWarnEnabled() {
        return true;
    }

    @Override
    public boolean isErrorEnabled() {
        return true;
    }

    @Override
    protected String getFullyQualifiedCallerName() {
        return null;
    }

    @Override
    protected void handleNormalizedLoggingCall(Level level, Marker marker, String messagePattern, Object[] arguments, Throwable throwable) {
        System.out.println("[" + level + "] " + name + ": " + MessageFormatter.basicArrayFormat(messagePattern, arguments));
        if (null != throwable) {
            System.out.println("    " + throwable);
        }
    }
}
