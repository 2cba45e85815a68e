/*
 * Splits a call's duration across the tariff modulations of a billing contract and returns the
 * seconds charged to each modulation. filterByHour gets the call day's type through
 * Locality.findByDate, then that day's hour ranges from the contract's HourGroup, and finds the
 * range that holds the start time. If the call runs past that range's end plus the contract slice,
 * the rest is charged to the following ranges and days until it is used up. puttingInMap adds
 * seconds together when a modulation is charged more than once.
 */
package br.com.melrodex.papaleguas.billing.billingcore.model;

import br.com.melrodex.papaleguas.billing.billingcore.repository.CacheRepository;
import br.com.melrodex.papaleguas.billing.billingcore.util.DateUtil;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class HourDayDetail implements Serializable {
    private int id;
    private Hour hour;
    private Modulation modulation;
    private int btDayWeek;


    /**
     * Times are in seconds since midnight. Example with a slice of 30 and a range of 28800 to
     * 64800: a call starting at 64740 and lasting 100 seconds would end at 64840, which is past
     * 64830. So 60 seconds go to this range's modulation and 40 are carried to later ranges. If
     * the start falls in no range, the map comes back empty.
     */
    public static Map<Modulation, Integer> filterByHour(ContractBillingDetail contractBillingDetail, Date beginHour,
                                                        int durationInSeconds, Date date, Locality locality,
                                                        CacheRepository cache) throws Exception {
        Map<Modulation, Integer> secondsModulation = new HashMap<>();

        var hour = DateUtil.hourInSeconds(beginHour);
        var dateCall = DateUtil.dropTime(date);
        int timeInModulation = 0;

        boolean findModulation = false;
        do {
            DayWeek dayWeek = locality.findByDate(dateCall, cache);
            var hourDayDetailList = contractBillingDetail.getHourGroup().findHourByDayWeek(dayWeek, cache);
            for (HourDayDetail h : hourDayDetailList) {
                int begin = DateUtil.hourInSeconds(h.getHour().formatBeginHour());
                int end = DateUtil.hourInSeconds(h.getHour().formatEndHour());

                // Se a ligação se estende ao próximo range ou dia e se a modulação já foi encontrada
                if (findModulation) {
                    if (durationInSeconds > (end - begin) + contractBillingDetail.getSlice()) {
                        timeInModulation = end - begin;
                        durationInSeconds = durationInSeconds - timeInModulation;
                        puttingInMap(secondsModulation, h.getModulation(), timeInModulation);
                    } else {
                        puttingInMap(secondsModulation, h.getModulation(), durationInSeconds);
                        durationInSeconds = 0;
                    }
                }

                // Se o início da ligação está neste range e a modulação ainda não foi encontrada
                if (hour >= begin && hour <= end && !findModulation) {
                    if (hour + durationInSeconds <= end + contractBillingDetail.getSlice()) {
                        puttingInMap(secondsModulation, h.getModulation(), durationInSeconds);
                    } else {
                        findModulation = true;
                        timeInModulation = end - hour;
                        durationInSeconds = durationInSeconds - timeInModulation;
                        puttingInMap(secondsModulation, h.getModulation(), timeInModulation);
                    }
                }
            }

            // Date.setDate is lenient, so the last day of a month rolls into the next month. The
            // loop repeats only after a split, and stops once no seconds remain.
            dateCall.setDate(dateCall.getDate() + 1);
        } while (durationInSeconds > 0 && findModulation);

        return secondsModulation;
    }

    private static void puttingInMap(Map<Modulation, Integer> secondsModulation, Modulation m, Integer l) {
        if (secondsModulation.containsKey(m))
            secondsModulation.put(m, secondsModulation.get(m) + l);
        else
            secondsModulation.put(m, l);
    }
}
