/*
 * Describes a resource of a company and client, with its locality and an optional parent resource
 * forming a hierarchy.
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
public class Resource implements Serializable {

    private int id;
    private String description;
    private int idCompany;
    private int idClient;
    private Resource parent;
    private Locality locality;
}
