/*
 * Gson mapping classes for the IC API replies. SerializedName binds each field to its capitalized
 * JSON key, and Expose takes effect only when Gson is configured to require it.
 */
package eu.ixmero.cloudaccess.siemens;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class IcResponse {
	public static class LoginResponse {
		@Expose
		@SerializedName("Result")
		public Result result;
		@Expose
		@SerializedName("SessionId")
		public String sessionId;
	}

	public static class Result {
		/**
		 * Boxed so that a missing key stays null, which callers treat as failure.
		 */
		@Expose
		@SerializedName("Success")
		public Boolean success;
	}

	public static class ListSitesResponse {
		@Expose
		@SerializedName("Result")
		public Result result;
		@Expose
		@SerializedName("Sites")
		public List<Site> sites;
	}

	public static class Site {
		@Expose
		@SerializedName("Name")
		public String name;
		@Expose
		@SerializedName("Type")
		public String type;
		@Expose
		@SerializedName("SerialNr")
		public String serialNr;
		@Expose
		@SerializedName("Uri")
		public String uri;
		@Expose
		@SerializedName("SiteId")
		public String siteId;

		@Override
		public String toString() {
			// Shows only the part of siteId before its first hyphen, followed by an ellipsis; for
			// example, 12ab34cd-5678 is shown as (12ab34cd…).
			return "[" + type + " #" + serialNr + "] " + name +
					(siteId != null ? (" (" +  siteId.split("-")[0] + "\u2026)") : "");
		}
	}
}
