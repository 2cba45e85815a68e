/*
 * Serializable value holding a single int id; Lombok generates accessors, equals, hashCode,
 * toString, constructors and a builder.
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
public class Modulation implements Serializable {

    private int id;
}
