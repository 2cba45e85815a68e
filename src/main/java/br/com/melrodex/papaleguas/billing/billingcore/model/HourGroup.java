/*
 * Holds a contract's hour group and returns its hour ranges for a given day type, read from the
 * cache as a JSON list keyed by the group's id.
 */
package br.com.melrodex.papaleguas.billing.billingcore.model;

import br.com.melrodex.papaleguas.billing.billingcore.repository.CacheRepository;
import br.com.melrodex.papaleguas.billing.billingcore.type.Cache;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class HourGroup implements Serializable {
    private int id;

    public List<HourDayDetail> findHourByDayWeek(DayWeek dayWeek, CacheRepository cache) throws Exception {
        ObjectMapper objectMapper = new ObjectMapper();
        var json = cache.get(Cache.buildRowKey(Cache.HOUR_DAY_DETAIL.getValue(), getId()));

        // With no cached entry this returns an empty list, which leaves filterByHour with no range
        // to match.
        if (json == null || json.isEmpty())
            return List.of();

        var hourDayDetails = objectMapper.readValue(json, new TypeReference<List<HourDayDetail>>(){});
        // Keeps a range when its day mask contains every bit of the day's mask, e.g. 0b0111110 &
        // 0b0000100 equals 0b0000100.
        return hourDayDetails.stream()
                .filter(h -> (h.getBtDayWeek() & dayWeek.getBtDayWeek()) == dayWeek.getBtDayWeek())
                .collect(Collectors.toList());
    }

}
