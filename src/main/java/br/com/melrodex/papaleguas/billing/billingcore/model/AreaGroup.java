/*
 * Serializable Lombok data holder that ties an integer id to a list of AreaGroupPlan entries, with
 * generated accessors, equality and builder.
 */
package br.com.melrodex.papaleguas.billing.billingcore.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class AreaGroup implements Serializable {

    private int id;

    private List<AreaGroupPlan> areaGroupPlans;

}
