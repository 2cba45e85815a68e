/*
 * Serializable fee: amounts plus a validity date, with Lombok-generated accessors and builder.
 */
package br.com.melrodex.papaleguas.billing.billingcore.model;

import java.io.Serializable;
import java.util.Date;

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
public class Fee implements Serializable {

    private int id;
    /**
     * Stored as binary floating point doubles, so decimal amounts may not be exact.
     */
    private double value;
    private double valueConnection;
    private Date validity;
}
