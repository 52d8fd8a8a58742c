/*
 * Runs an external archive-reading script for one controller on a background thread and turns its
 * output lines into TrendItem objects for a consumer. readArchive checks that the controller is a
 * DelegatingController, picks the script from its mapping flag and starts a ScriptRunner thread
 * whose line callback parses DATA records into a list. A semaphore per controller id, kept in a
 * static map, lets only one read per controller run at a time. When the runner reports it has
 * finished, the permit is released and the collected list is handed to the consumer. Setup
 * failures hand null to the consumer instead.
 */
package eu.ixmero.trends;

import eu.ixmero.context.GlobalContext;
import eu.ixmero.controller.Controller;
import eu.ixmero.controller.ControllerRegistry;
import eu.ixmero.controller.climatix.DelegatingController;
import eu.ixmero.function.Consumer;
import eu.ixmero.utils.Log;
import eu.ixmero.utils.ScriptRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.apache.commons.lang3.ObjectUtils;

public final class ArchiveTrendLoader {

	/**
	 * One single-permit semaphore per controller id, created on first use and never removed;
	 * access is guarded by synchronizing on this map.
	 */
	private final static Map<String, Semaphore> semaphores = new HashMap<>();

	private final static String scriptDir = GlobalContext.isDebug() ? "build/windows/x64/Debug/Runner/res/data/flutter_assets/scripts/" : "res/data/flutter_assets/scripts/";

	public static void readArchive(final String controllerId, final File logDir, final Map<String, String> variables, final String trendAddress, final Consumer<List<TrendItem>> consumer) {

		try {
			// The caller's map is changed here, so the script sees the trend address under the key
			// "id".
			variables.put("id", trendAddress);

			Controller controller = ControllerRegistry.getController(controllerId);

			if (!(controller instanceof DelegatingController)) {
				Log.warn("Not a Climatix controller: " + controllerId);

				consumer.accept(null);

				return;
			}

			DelegatingController c = (DelegatingController)controller;
			// The script name ends in "10" when the controller reports no generic mapping and "11"
			// when it does.
			boolean genericMapping = !c.hasGenericMapping();

			final List<TrendItem> trends = new ArrayList<>();

			Thread runner = new Thread(new ScriptRunner(
					null,
					scriptDir + (("ReadArchive" + (genericMapping ? "10" : "11") + ".vbs")),
					variables,
					null,
					line -> {
						if (line == null || consumer == null) {
							return;
						}

						try {
							// After the prefix is stripped, field 1 is a time in seconds, 2 the
							// value, 3 the sequence and 6 the state; for example "60" in field 1
							// becomes 60000 ms.
							if (line.startsWith("DATA;")) {
								line = line.replace("DATA;", "");

								final String[] data = line.split(";");
								// 01 date

								TrendItem t = new TrendItem();
								t.setDate(Long.valueOf(new org.joda.time.DateTime(Long.parseLong(data[1]) * 1000).getMillis()));

								String value = data[2];

								// State "0" stores the value as a boolean or number, and any other
								// state stores it as the status; a comma decimal such as "21,5" is
								// read as 21.5.
								if (ObjectUtils.equals(data[6], "0")) {
									if ("true".equalsIgnoreCase(value)) {
										t.setValue(true);
									} else if ("false".equalsIgnoreCase(value)) {
										t.setValue(false);
									} else {
										if (value != null && !value.isEmpty()) {
											t.setValue(Float.parseFloat(value.replace(',', '.')));
										}
									}
								} else {
									if (value != null && !value.isEmpty()) {
										t.setStatus(Float.parseFloat(value.replace(',', '.')));
									}
								}

								t.setSeq(Integer.parseInt(data[3]));

								t.setState(Integer.parseInt(data[6]));

								trends.add(t);
							} else if (!line.startsWith("DBG;")) {
								Log.warn(line);
							}
						} catch (Exception e) {
							// A bad line is skipped so that the rest of the output is still
							// collected; it is only logged in debug mode.
							if (GlobalContext.isDebug()) {
								Log.warn("Could not parse line: " + line, e);
							}
						}
					},
					true
			) {
				Semaphore semaphore;

				@Override
				public final void run() {

					// The lookup and insert must be atomic, or two threads could create separate
					// semaphores for the same controller and run at once.
					synchronized (semaphores) {
						semaphore = semaphores.get(controllerId);

						if (semaphore == null) {
							semaphore = new Semaphore(1);
							semaphores.put(controllerId, semaphore);
						}
					}

					try {
						semaphore.acquire();
					} catch (InterruptedException e) {
						Log.warn(e);
					}

					super.run();
				}

				@Override
				protected final void onFinished() {

					Log.info("Reading finished");

					// The permit is released before the consumer is called, so a consumer that
					// starts another read for this controller does not wait on itself.
					if (semaphore != null) {
						semaphore.release();
					}

					consumer.accept(trends);
				}
			}, "Rainbow trend loader " + controllerId);

			runner.start();
		} catch (Exception e) {
			Log.warn("Rainbow trend loader error", e);
			consumer.accept(null);
		}
	}
}
