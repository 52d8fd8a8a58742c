/*
 * Keeps the latest cloud weather status and forecast and pushes them to registered listeners,
 * always status first and then forecast, with null meaning no data. The first listener starts a
 * single "Weather" thread that downloads, notifies and waits 30 minutes, backing off exponentially
 * after failures. The thread ends itself once it finds the listener list empty. Static state is
 * guarded by the class monitor, which the thread also waits on, so an interrupt only cuts the
 * current wait short.
 */
package eu.ixmero.topic;

import eu.ixmero.cloudaccess.api2.CloudWeatherStatus;
import eu.ixmero.cloudaccess.api2.Weather;
import eu.ixmero.config.ConfigUtils;
import eu.ixmero.context.GlobalContext;
import eu.ixmero.generic.ParamCallable;
import eu.ixmero.utils.Log;
import eu.ixmero.weather.response.WeatherForecastResponse;
import eu.ixmero.weather.response.WeatherStatusResponse;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WeatherService {

    /**
     * Copy-on-write lets the refresh thread iterate without the lock while listeners are added or
     * removed.
     */
    private static List<ParamCallable<Void, Object>> listeners = new CopyOnWriteArrayList<>();
    private static Thread refreshThread;
    private static WeatherStatusResponse currentStatus;
    private static WeatherForecastResponse currentForecast;

    /**
     * The thread keeps running if listeners remain. The interrupt only ends its wait, so it
     * downloads again at once.
     */
    public synchronized static void reset() {
        currentStatus = null;
        currentForecast = null;
        for(ParamCallable l : listeners) {
            l.call(null);
        }
        stopRefresh();
    }

    public synchronized static void stopRefresh() {
        if(refreshThread != null) {
            refreshThread.interrupt();
        }
    }

    public synchronized static void addListener(ParamCallable<Void, Object> listener) {
        if(listener == null) {
            return;
        }
        listeners.add(listener);
        // A new listener gets the cached values immediately, which are nulls before the first
        // download. These calls run while the class lock is held.
        listener.call(currentStatus);
        listener.call(currentForecast);
        // The thread clears refreshThread itself under this lock when it exits, so at most one
        // refresh thread runs.
        if(refreshThread == null) {
            refreshThread = new Thread(new Runnable() {
                // Count of consecutive failed downloads; reset to zero after every success.
                private int failureCount = 0;
                @Override
                public void run() {
                    while(true) {
                        synchronized (WeatherService.class) {
                            if(listeners.isEmpty()) {
                                Log.info("Nobody wants weather anymore, stopping thread");
                                refreshThread = null;
                                return;
                            }
                        }
                        if(downloadWeather(GlobalContext.sessionId)) {
                            Log.info("Weather refreshed");
                            for(ParamCallable l: listeners) {
                                l.call(currentStatus);
                                l.call(currentForecast);
                            }
                            failureCount = 0;
                            synchronized (WeatherService.class) {
                                // Thread.interrupted() also clears the flag, so an interrupt that
                                // arrived before the wait skips it instead of being lost.
                                if(!Thread.interrupted()) {
                                    try {
                                        WeatherService.class.wait(30*60*1000);
                                    } catch(InterruptedException e) {}
                                }
                            }
                        } else {
                            // Backoff is 8 s × 2^failureCount: 8, 16, 32 s and so on. The count is
                            // capped at 8, so the longest wait is 2,048 s.
                            long waitTime = 8000*(long)(Math.pow(2, failureCount));
                            Log.warn("Weather didn't refresh, waiting "+(waitTime/1000)+" s");
                            if(failureCount < 8) {
                                failureCount++;
                            }
                            // From the seventh consecutive failure on, listeners receive null, so
                            // stale weather is withdrawn.
                            if(failureCount > 6) {
                                for(ParamCallable listener : listeners) {
                                    listener.call(null);
                                }
                            }
                            synchronized (WeatherService.class) {
                                if(!Thread.interrupted()) {
                                    try {
                                        WeatherService.class.wait(waitTime);
                                    } catch(InterruptedException e) {}
                                }
                            }
                        }
                    }
                }
            }, "Weather");
            refreshThread.start();
        }
    }

    public synchronized static void removeListener(ParamCallable<Void, Object> listener) {
        if(listener != null) {
            listeners.remove(listener);
        }
        // When the last listener goes, the interrupt wakes the thread, which sees the empty list
        // and exits.
        if(listeners.isEmpty()) {
            stopRefresh();
        }
    }

    /**
     * Returns false on an unsuccessful response or any exception, leaving the cached values
     * unchanged. On success both fields are replaced together.
     */
    private static boolean downloadWeather(String sessionId) {
        try {
            String token = ConfigUtils.getToken(GlobalContext.version);
            CloudWeatherStatus result = Weather.getWeather(token, sessionId);
            if(result.isSuccess()) {
                currentStatus = result.getCurrent();
                currentForecast = result.getForecast();
            } else {
                Log.warn("Could not download weather: "+result.getMessage());
                return false;
            }
        } catch(Exception e) {
            Log.warn("Error downloading weather", e);
            return false;
        }
        return true;
    }
}
