/*
 * Serializable type that only declares its serial id here.
 */
package eu.ixmero.devices.hardware.calendar;

import java.io.Serializable;

/**
 * A week-and-day value of the Climatix controller, held by WeekAndDayValue.
 */
public class ClimatixWeekAndDay implements Serializable {
    private static final long serialVersionUID = -4052871390815263917L;
}
