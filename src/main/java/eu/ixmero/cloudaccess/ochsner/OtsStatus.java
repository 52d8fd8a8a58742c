/*
 * Result objects for the OTS calls, with a shared success flag and message. The nested types have
 * fields that Gson fills from response JSON, including plant descriptors that carry a display
 * name, a config ID and a site ID.
 */
package eu.ixmero.cloudaccess.ochsner;

import java.util.List;

import lombok.Getter;

@Getter
public abstract class OtsStatus {
	private boolean success;
	private String message;
	public OtsStatus(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	@Getter
	public static class PlantInfo {
		private String displayName;
		private String configID;
		private String siteID;
	}

	@Getter
	public static class Login extends OtsStatus {
		private List<PlantInfo> plantInfos = null;

		public Login(boolean success, String message, List<PlantInfo> plantInfos) {
			super(false, message);
		}
	}

	@Getter
	public static class Verify extends OtsStatus {
		/**
		 * Final and set only by the constructor, and kept apart from success, so a call can
		 * succeed and still report false here.
		 */
		private final boolean authorized;
		public Verify(boolean success, String message, boolean authorized) {
			super(success, message);
			this.authorized = authorized;
		}
	}

	@Getter
	public static class GetConfig extends OtsStatus {
		private String content;
		public GetConfig(boolean success, String message) {
			super(false, message);
		}
	}
}
