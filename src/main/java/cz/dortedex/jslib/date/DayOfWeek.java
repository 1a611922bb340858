/*
 * Converts between a set of weekdays and an int bitmask. Each day owns one bit, from Monday (0x01)
 * up to Sunday (0x40).
 */
package cz.dortedex.jslib.date;

import java.util.EnumSet;

public class DayOfWeek
{
    public static enum eDayOfWeek
    {
        Monday(0x01), Tuesday(0x02), Wednesday(0x04), Thursday(0x08), Friday(0x10), Saturday(0x20), Sunday(0x40);

        private final int index;

        eDayOfWeek(int index)
        {
            this.index = index;
        }

        public int value()
        {
            return index;
        }
    }

    /**
     * {Monday, Friday} gives 0x01 | 0x10 = 0x11, and an empty set gives 0.
     */
    public static int setToValue(EnumSet<DayOfWeek.eDayOfWeek> days)
    {
        int value = 0;
        for (eDayOfWeek day : days)
        {
            value |= day.value();
        }

        return value;
    }

    /**
     * 0x11 yields {Monday, Friday}. Bits above 0x40 match no day and are ignored.
     */
    public static EnumSet<eDayOfWeek> valueToSet(int value)
    {
        EnumSet<eDayOfWeek> days = EnumSet.noneOf(eDayOfWeek.class);
        for (eDayOfWeek day : EnumSet.allOf(eDayOfWeek.class))
        {
            if ((day.value() & value) != 0)
            {
                days.add(day);
            }
        }

        return days;
    }


}
