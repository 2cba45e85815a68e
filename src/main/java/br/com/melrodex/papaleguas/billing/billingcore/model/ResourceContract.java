/*
 * Holds a resource's contracts and the period they cover, and picks the contract in force on a
 * given date.
 */
package br.com.melrodex.papaleguas.billing.billingcore.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ResourceContract implements Serializable {

    private int id;
    private List<Contract> contracts;
    private Date beginDate;
    private Date endDate;

    /**
     * Seleciona o contrato referente a vigencia para um determinada data de
     * referencia
     *
     * @param date
     * @return Contract
     * @throws Exception
     */
    public Optional<Contract> getCurrentContract(Date date) throws Exception {

        if(contracts == null || contracts.isEmpty())
            return Optional.empty();

        // The bounds are inclusive and a null endDate leaves the period open; date and beginDate
        // must be non-null.
        if(date.before(beginDate) || (endDate != null && date.after(endDate)))
            return Optional.empty();

        // Sorts the stored list in place, newest effective date first and nulls last, so the first
        // hit is the latest contract effective on or before the date. For example, effective days
        // 1, 10 and 20 with reference day 15 give the day-10 contract.
        Collections.sort(contracts, (o1, o2) -> {
            if (o1.getEffective() != null && o2.getEffective() != null) {
                return o2.getEffective().compareTo(o1.getEffective());
            } else {
                return Boolean.compare(o1.getEffective() == null, o2.getEffective() == null);
            }
        });

        for (Contract c : contracts)
            if (c.getEffective() != null && !c.getEffective().after(date)) {
                return Optional.of(c);
            }

            return Optional.empty();
    }

}
