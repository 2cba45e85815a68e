/*
 * Serializable Lombok data holder for a contract id, its Supplier and a java.util.Date named
 * effective, with generated accessors and builder.
 */
package br.com.melrodex.papaleguas.billing.billingcore.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.Date;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class Contract implements Serializable {

    private int id;

    private Supplier supplier;

    private Date effective;

}
