/*
 * Posts a user feedback message to the portal and returns the parsed status. Name, email and phone
 * are added only when non-null, while message and the reply flag are always sent. The token goes
 * in an X-Auth-Token header.
 */
package eu.ixmero.cloudaccess.api2;

import eu.ixmero.cloudaccess.Http;
import eu.ixmero.context.GlobalContext;
import eu.ixmero.utils.Log;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Feedback {

    public static CloudApiStatus sendFeedback(String token,
            String name, String email, String phone, String message, boolean reply) {
    	try {
            Map<String, String> pairs = new HashMap<>();
            if (name != null)
                pairs.put("name", name);
            if (email != null)
                pairs.put("email", email);
            if (phone != null)
                pairs.put("phone", phone);
            pairs.put("message", message);
            // The flag is sent as text, e.g. true becomes "true".
            pairs.put("reply", String.valueOf(reply));

            String url = "https://acmeportal.example/2/feedback";

    	    String json = Http.send(
                    url,
                    (Object) pairs,
                    Collections.singletonMap("X-Auth-Token", token)
            );

    	    // A null reply counts as a connection failure and, like any other exception, is logged
    	    // and returned as an unsuccessful CloudApiStatus.
    	    if (json == null) throw new IOException("Unable to connect to the Acme Portal");

    	    return GlobalContext.gson.fromJson(json, CloudApiStatus.class);

    	} catch(Exception e) {
            Log.warn("Feedback send failed", e);
            return new CloudApiStatus(false, e.getMessage());
    	}
    }

}
