/*
 * Turns a gzip-compressed JSON string into a bundle holding a cloud config and a resource list,
 * and checks the bundle before returning it. load decompresses the string, reads the bytes as
 * UTF-8 through BundleSerializer, and then rejects a bundle with no config, with a config id that
 * fails IdCodes.isCPrefixed, with a null inner config, or with a null resource list. Resources
 * that the config needs but the list lacks are only logged. Any rejection or exception is logged
 * and returns null.
 */
package eu.ixmero.config;

import eu.ixmero.cloudaccess.api2.CloudConfig;
import eu.ixmero.cloudaccess.api2.CloudResource;
import eu.ixmero.context.GlobalContext;
import eu.ixmero.utils.GzipSerializationUtils;
import eu.ixmero.utils.IdCodes;
import eu.ixmero.utils.Log;
import eu.ixmero.utils.GsonParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * A bundle returned by {@link #load(String, boolean)} has passed validation.
 * Any failure (parsing exception, failed validation) is communicated by returning null instead
 * of this class instance.
 */
public class CloudBundle {
	/**
	 * No setters, and the constructor leaves both fields null, so they are filled only by the JSON
	 * parser.
	 */
	private CloudConfig cloudConfig;
	private List<CloudResource> cloudResources;

	public CloudBundle() {
	}

	public final CloudConfig getCloudConfig() {
		return cloudConfig;
	}

	public final List<CloudResource> getCloudResources() {
		return cloudResources;
	}

	@Override
	public String toString() {
		// Gives the id@modified form that load writes to its success log.
		if(cloudConfig != null)
			return cloudConfig.getId() + "@" + cloudConfig.getModified();
		else
			return "(bundle without config)";
	}

	public static CloudBundle load(final String serializedCloudBundle, final boolean saveConfig) {
		CloudBundle bundle;
		try {
			BundleSerializer bundleSerializer = new BundleSerializer();
			final InputStream stream = new ByteArrayInputStream(GzipSerializationUtils.decompressToBytes(serializedCloudBundle));
			final Reader reader = new InputStreamReader(stream, "UTF-8");
			bundle = bundleSerializer.fromJson(reader);

			// Basic consistency checks of the parsed bundle
			if(bundle != null) {
				boolean bundleMalformed = false;

				if(bundle.cloudConfig == null) {
					Log.warn("Bundle does not contain a valid configuration");
					bundleMalformed = true;
				}
				else if(!IdCodes.isCPrefixed(bundle.cloudConfig.getId()) || (bundle.cloudConfig.getConfig() == null)) {
					Log.warn("Bundle does not contain a valid configuration");
					bundleMalformed = true;
				}
				else if (bundle.cloudResources == null) {
					Log.warn("Bundle does not contain a valid resource list");
					bundleMalformed = true;
				}
				else {
					// Resources are matched by the CloudResource toString form. For example, if
					// the config needs {a, b} and the list holds [a], the missing set is {b}; it
					// is logged and the bundle is still returned.
					Collection<String> requestedResources = org.apache.commons.collections4.CollectionUtils.collect(bundle.cloudResources,
							(org.apache.commons.collections4.Transformer<CloudResource, String>) CloudResource::toString);
					Set<String> missingResources = bundle.cloudConfig.getConfig().collectResources();
					missingResources.removeAll(requestedResources);
					if(!missingResources.isEmpty()) {
						// do not fail, only log the missing resources
						Log.error("Bundle does not contain all resources, missing: " + GlobalContext.gson.toJson(missingResources));
					}
				}

				if(!bundleMalformed) {
					Log.info("Bundle " + bundle + " loaded from string");
					return bundle;
				}
			}

			// Reached when the parser returns null or when a check marks the bundle as malformed.
			Log.error("Bundle not loaded from string (failed validation)");
		}
		catch(Exception e) {
			// Failures in decompression, in decoding or in parsing all end here, so the caller
			// sees null and no exception.
			Log.error("Bundle not loaded from string", e);
		}

		return null;
	}

	/**
	 * Binds the generic parser to CloudBundle, so fromJson yields a CloudBundle.
	 */
	public static final class BundleSerializer extends GsonParser<CloudBundle> {
		public BundleSerializer() {
			super(CloudBundle.class);
		}
	}
}
