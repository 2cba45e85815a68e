/*
 * Serializable Lombok bean pairing a BigDecimal value with begin and end Dates; Lombok generates
 * accessors, builder, equality and both constructors.
 */
package br.com.melrodex.papaleguas.billing.billingcore.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class LocalityTaxValidity implements Serializable {

    private Date begin;
    private Date end;
    private BigDecimal value;
}
