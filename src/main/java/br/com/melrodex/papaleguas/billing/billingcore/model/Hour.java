/*
 * Holds a time band as HHMM integers and converts each bound into a Date on 1900-01-01; the end
 * bound gets second 59 so it covers its whole final minute.
 */
package br.com.melrodex.papaleguas.billing.billingcore.model;

import br.com.melrodex.papaleguas.billing.billingcore.util.DateUtil;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class Hour implements Serializable {

    private int id;
    /**
     * HHMM as an int, e.g. 830 means 08:30; leading zeros are lost.
     */
    private int beginHour;
    private int endHour;
    private static final int END_SECOND = 59;

    public Date formatBeginHour() throws Exception {
        return formatHour(beginHour);
    }

    public Date formatEndHour() throws Exception {
        Date end = formatHour(endHour);

        // Setting SECOND changes neither hour nor minute of the end time.
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(end);
        gc.set(Calendar.SECOND, END_SECOND);

        return gc.getTime();
    }

    // Converts an HHMM integer into a date on 1900-01-01 at that time.
    private Date formatHour(int hourUnformated) throws Exception {
        StringBuffer s = new StringBuffer();
        s.append(hourUnformated);

        // Left-pads to four digits: 830 becomes 0830, giving hour 8 and minute 30; 5 becomes 0005,
        // hour 0 minute 5.
        if (s.length() == 1)
            s.insert(0, "000");
        else if (s.length() == 2)
            s.insert(0, "00");
        else if (s.length() == 3)
            s.insert(0, "0");

        int hourFormated = Integer.parseInt(s.substring(0, 2));
        int minuteFormated = Integer.parseInt(s.substring(2));
        return DateUtil.buildDate(1900, 1, 1, hourFormated, minuteFormated, 0);
    }
}
