// Stand-in for the vSphere SDK managed object HostDatastoreBrowser (answers from the in-memory inventory).
package com.vmware.vim25.mo;

import com.vmware.vim25.ArrayOfHostDatastoreBrowserSearchResults;
import com.vmware.vim25.FileInfo;
import com.vmware.vim25.HostDatastoreBrowserSearchResults;
import com.vmware.vim25.HostDatastoreBrowserSearchSpec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import com.vmware.vim25.ManagedObjectReference;

public class HostDatastoreBrowser extends ManagedObject {
    public HostDatastoreBrowser(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    /**
     * Searches the datastore files below a "[datastore] folder" path whose names match one of the
     * patterns of the spec; one result per folder that holds a match.
     */
    public Task searchDatastoreSubFolders_Task(String datastorePath, HostDatastoreBrowserSearchSpec searchSpec) {
        return runTask("SearchDatastoreSubFolders_Task", () -> {
            String prefix = datastorePath.endsWith("/") || datastorePath.endsWith("]") || datastorePath.endsWith("] ") ? datastorePath : datastorePath + "/";
            List<Pattern> patterns = new ArrayList<>();
            for (String match : null == searchSpec.getMatchPattern() ? new String[] { "*" } : searchSpec.getMatchPattern()) {
                patterns.add(Pattern.compile(Pattern.quote(match).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q")));
            }
            Map<String, List<FileInfo>> byFolder = new LinkedHashMap<>();
            for (String path : inventory().listFiles(prefix)) {
                int slash = path.lastIndexOf('/');
                String name = path.substring(slash + 1);
                for (Pattern pattern : patterns) {
                    if (pattern.matcher(name).matches()) {
                        FileInfo info = new FileInfo();
                        info.setPath(name);
                        info.setFileSize((long) inventory().getFile(path).length);
                        byFolder.computeIfAbsent(path.substring(0, slash + 1), key -> new ArrayList<>()).add(info);
                        break;
                    }
                }
            }
            List<HostDatastoreBrowserSearchResults> results = new ArrayList<>();
            for (Map.Entry<String, List<FileInfo>> entry : byFolder.entrySet()) {
                HostDatastoreBrowserSearchResults result = new HostDatastoreBrowserSearchResults();
                result.setDatastore(InMemoryInventory.reference("Datastore", getMOR().getValue()));
                result.setFolderPath(entry.getKey());
                result.setFile(entry.getValue().toArray(new FileInfo[0]));
                results.add(result);
            }
            ArrayOfHostDatastoreBrowserSearchResults array = new ArrayOfHostDatastoreBrowserSearchResults();
            array.setHostDatastoreBrowserSearchResults(results.toArray(new HostDatastoreBrowserSearchResults[0]));
            return array;
        });
    }
}
