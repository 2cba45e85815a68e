/*
 * Describes a locality within a parent hierarchy and answers cache-backed questions about it: its
 * matrix, the day type of a date, and the percentage left after locality taxes. Each lookup builds
 * a row key from a Cache prefix and an id or value, reads JSON from CacheRepository and maps it
 * with Jackson.
 */
package br.com.melrodex.papaleguas.billing.billingcore.model;

import br.com.melrodex.papaleguas.billing.billingcore.repository.CacheRepository;
import br.com.melrodex.papaleguas.billing.billingcore.type.Cache;
import br.com.melrodex.papaleguas.billing.billingcore.type.DayWeekType;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Optional;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Locality implements Cloneable, Serializable {
    private int id;
    private Locality parent;
    private String areaCode;
    private String countryCode;
    private int mobile;


    public Optional<Matrix> findMatrix(CacheRepository cache) throws Exception {
        ObjectMapper objectMapper = new ObjectMapper();
        var json = cache.get(Cache.buildRowKey(Cache.MATRIX.getValue(), getId()));
        if (json == null)
            return Optional.empty();

        Matrix matrix = objectMapper.readValue(json, Matrix.class);
        return Optional.of(matrix);
    }

    public DayWeek findByDate(Date date, CacheRepository cache) throws Exception {
        ObjectMapper objectMapper = new ObjectMapper();
        Holiday holiday = null;

        // Holidays are keyed by Date.toString(), which includes the time of day, so filterByHour
        // passes a date with its time dropped.
        var json = cache.get(Cache.buildRowKey(Cache.HOLIDAY.getValue(), date.toString()));
        if (json != null && !json.isEmpty())
            holiday = objectMapper.readValue(json, Holiday.class);

        // A holiday found for the date overrides the weekday only when it applies to this
        // locality; in that case the holiday day type is returned.
        if (holiday != null && holiday.isLocalHoliday(this)) {
            json = cache.get(Cache.buildRowKey(Cache.DAY_WEEK.getValue(), DayWeekType.holiday.value()));
            return objectMapper.readValue(json, DayWeek.class);
        }

        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);

        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and that number is used
        // as the day-type key.
        json = cache.get(Cache.buildRowKey(Cache.DAY_WEEK.getValue(), calendar.get(Calendar.DAY_OF_WEEK)));
        return objectMapper.readValue(json, DayWeek.class);
    }


    /**
     * Reloads this locality by id so the parent chain comes from the cache, then climbs the chain.
     * At each level it adds up every tax validity active on dateCall, meaning its begin is not
     * after the date and its end is absent or not before it. Example: 5 on the locality and 3 on
     * its root give 100 - 8 = 92.
     */
    public double calculateEbillingTaxByLocalityAndCompany(Date dateCall, CacheRepository cache) throws Exception {
        ObjectMapper objectMapper = new ObjectMapper();
        double tax = 0.0;
        var locality = this;

        var json = cache.get(Cache.buildRowKey(Cache.LOCALITY.getValue(), locality.getId()));
        locality = objectMapper.readValue(json, Locality.class);

        do {
            List<LocalityTaxValidity> localityTaxValidityList = new ArrayList<>();
            json = cache.get(Cache.buildRowKey(Cache.LOCALITY_TAX_VALIDITY.getValue(), locality.getId()));
            if (json != null && !json.isEmpty()) {
                localityTaxValidityList = objectMapper.readValue(json, new TypeReference<List<LocalityTaxValidity>>() {});
            }

            for (LocalityTaxValidity t : localityTaxValidityList) {
                if ((!t.getBegin().after(dateCall)) &&
                        (t.getEnd() == null || !t.getEnd().before(dateCall)))
                    tax += t.getValue().doubleValue();
            }

            // The walk ends at a locality with no parent, or at one whose parent has its own id.
            if (locality.getParent() == null || locality.getId() == locality.getParent().getId())
                return 100 - tax;

            json = cache.get(Cache.buildRowKey(Cache.LOCALITY.getValue(), locality.getParent().getId()));
            locality = objectMapper.readValue(json, Locality.class);
        } while (true);
    }

    @Override
    public Locality clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy, so the clone shares the same parent instance.
        return (Locality) super.clone();
    }

}
