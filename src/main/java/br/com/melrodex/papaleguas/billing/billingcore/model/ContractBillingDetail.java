/*
 * Serializable record linking a contract and its billing to a plan, groups and slice; Lombok
 * supplies builder, constructors, accessors, equals, hashCode and toString.
 */
package br.com.melrodex.papaleguas.billing.billingcore.model;

import java.io.Serializable;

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
public class ContractBillingDetail implements Serializable {

    private int id;
    private Contract contract;
    private ContractBilling contractBilling;
    private ServicePlan servicePlan;
    private CalculateGroup calculateGroup;
    private HourGroup hourGroup;
    private int slice;
    /**
     * Boxed Integer, so unlike slice it can hold null.
     */
    private Integer onNet;
    private CountryGroup countryGroup;

}
