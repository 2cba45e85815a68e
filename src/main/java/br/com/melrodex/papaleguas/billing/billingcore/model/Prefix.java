/*
 * Serializable record of a begin and end Date and a Locality, with Lombok-generated accessors,
 * equality, constructors and builder.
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
public class Prefix implements Serializable {

    private Date begin;
    private Date end;
    private Locality locality;
}
