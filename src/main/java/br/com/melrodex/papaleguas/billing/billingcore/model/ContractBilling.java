/*
 * Serializable Lombok data holder that links a contract id to a SupplierPlan, with hasTax and
 * hasTransportFee kept as plain ints.
 */
package br.com.melrodex.papaleguas.billing.billingcore.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ContractBilling implements Serializable {

    private int id;

    private int idContract;

    private SupplierPlan supplierPlan;

    private int hasTax;

    private int hasTransportFee;

}
