/*
 * Serializable Lombok data holder that ties an integer id to one Resource.
 */
package br.com.melrodex.papaleguas.billing.billingcore.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * Jackson skips null properties here, so a Center without a resource is written with its id alone.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Center implements Serializable {

    private int id;

    private Resource resource;

}
