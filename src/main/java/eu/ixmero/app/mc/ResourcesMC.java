package eu.ixmero.app.mc;

import eu.ixmero.cloudaccess.api2.CloudResource;
import eu.ixmero.context.GlobalContext;
import eu.ixmero.resourcemanagment.ResourceCache;
import eu.ixmero.utils.Log;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * {@link ResourceCache} wrapper for fetching general resources from the cloud
 * @see CloudResource
 */
public class ResourcesMC implements MC.Impl {

    @Override
    public void init() {
        MC.on("resources::get", this::get);
        MC.on("resources::getFile", this::getFile);
        MC.on("resources::path", this::getPath);
        MC.on("resources::openFile", this::open);
    }

    /**
     * Get contents of a resource as string
     * @param id ID or name of resource to load
     * @return data as string, or {@code null} if the resource could not be loaded
     * @see ResourceCache#getResourceData
     */
    private String get(String id) {
        // Every failure becomes null, which handle() sends back as the NULL marker.
        try {
            ResourceCache r = ResourceCache.getDefault();

            CloudResource resource = r.findResource(id);
            if (resource == null) {
                Log.warn("Could not load resource " + id);
                return null;
            }

            byte[] data = r.getResourceData(resource.getId(), true);
            // Naming the charset by string is what makes this throw a checked exception, which the
            // catch below absorbs.
            return (data == null) ? null : new String(data, "UTF-8");

        } catch (Exception e) {
            Log.warn("Could not load resource " + id, e);
            return null;
        }
    }

    /**
     * Get a file where the resource is stored in the local cache.
     * @param id ID or name of resource to load
     * @return local path to the resource in cache if it could be loaded, or {@code null} if the resource could not be loaded
     * @see ResourceCache#getResourcePath
     */
    private String getFile(String id) {
        try {
            ResourceCache r = ResourceCache.getDefault();
            CloudResource resource = r.findResource(id);

            if (resource != null) {
                // The lookup accepts an ID or a name, but the cache path is always fetched by the
                // resource's own ID.
                return r.getResourcePath(resource.getId());
            } else {
                Log.warn("Could not load resource " + id);
            }
        } catch (Exception e) {
            Log.warn("Could not load resource " + id, e);
        }
        return null;
    }

    /**
     * Get full identificator (path) of a resource.
     * @see CloudResource#toString()
     */
    private String getPath(String id) {
        try {
            ResourceCache r = ResourceCache.getDefault();
            CloudResource resource = r.findResource(id);

            if (resource != null) {
                return resource.toString();
            } else {
                Log.warn("Could not load resource " + id);
            }
        } catch (Exception e) {
            Log.warn("Could not load resource " + id, e);
        }
        return null;
    }

    /**
     * Copies a cached resource to a file named by its ID and extension, and opens it.
     *
     * @param id ID or name of the cloud resource to open
     * @return {@link MC#TRUE} if the resource was opened, {@link MC#FALSE} otherwise
     * @see ResourceCache#findResource
     * @see ResourceCache#getResourcePath
     */
    private synchronized String open(String id) {
        // The method is synchronized, so two concurrent opens cannot both find f2 missing and copy
        // at the same time.
        try {
            ResourceCache cache = ResourceCache.getDefault();
            CloudResource resource = cache.findResource(id);
            if (resource != null) {
                File f = new File(cache.getResourcePath(resource.getId()));
                // The target is named <ID>.<extension>; example: ID 42 with extension pdf gives
                // 42.pdf.
                File f2 = new File(FileUtils.getTempDirectory(), resource.getId() + "." + resource.getExtension());

                boolean didCopy = false;
                // An existing file is copied again only if its contents differ from the cached
                // resource; the check below decides whether it is opened.
                if (!f2.exists() || !FileUtils.contentEquals(f2, f)) {
                    Log.info("Copying resource " + id + " to " + f2.getAbsolutePath());
                    try {
                        FileUtils.copyFile(f, f2);
                        didCopy = true;
                    } catch (IOException e) {
                        // A failed copy is only logged. If no file exists, nothing is opened and
                        // the method answers "false".
                        Log.warn("Could not copy resource", e);
                    }
                }
                // A fresh copy opens directly. A file that already existed opens only if
                // FileUtils.contentEquals(f2, f) is true.
                if (f2.exists() && (didCopy || FileUtils.contentEquals(f2, f))) {

                    Log.info("Opening resource " + id + " at " + f2.getAbsolutePath());
                    GlobalContext.openFile(f2.getAbsolutePath());
                    return MC.TRUE;
                }
            }
        } catch (Exception e) {
            Log.warn(e);
        }

        // Every path that does not open a file ends here with "false".
        Log.warn("Could not open resource " + id);
        return MC.FALSE;
    }
}
