/*
 * Fetches weather for a location from the cloud API using the user token, returning a failed
 * status instead of throwing.
 */
package eu.ixmero.cloudaccess.api2;

import eu.ixmero.cloudaccess.Http;
import eu.ixmero.context.GlobalContext;
import eu.ixmero.utils.Log;

import java.io.IOException;
import java.util.Collections;

public class Weather {

    public static CloudWeatherStatus getWeather(String token, String location) {
        try {
            // A null token fails early, without sending any request.
            if(token == null) {
                Log.error("token null");

                return new CloudWeatherStatus(false, "Token null");
            }

            // A null location becomes empty, so the request goes to .../weather/ with no location
            // segment.
            if(location == null)
                location = "";

            String res = Http.request("https://portal.example/2/weather/{location}".replace("{location}", location), null,
                    Collections.singletonMap("X-Auth-Token", token));

            if(res == null)
                throw new IOException("Unable to connect to the Sample Server");

            return GlobalContext.gson.fromJson(res, CloudWeatherStatus.class);

        } catch (Exception e) {
            Log.error("Can't get weather (" + location + ")", e);

            return new CloudWeatherStatus(false, e.getMessage());
        }
    }
}
