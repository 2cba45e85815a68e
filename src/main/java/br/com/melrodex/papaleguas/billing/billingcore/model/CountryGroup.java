/*
 * Serializable group of localities attached to a contract billing; Lombok-generated equals and
 * hashCode compare every field, including the whole locality list.
 */
package br.com.melrodex.papaleguas.billing.billingcore.model;

import java.io.Serializable;
import java.util.List;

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
public class CountryGroup implements Serializable {

    private int id;
    private ContractBilling contractBilling;
    private List<Locality> localities;
}
