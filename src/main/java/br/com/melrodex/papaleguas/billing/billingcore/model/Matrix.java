/*
 * Finds the contract billing detail that applies between this matrix node and a destination node
 * by climbing both nodes' parent chains. Each pass first looks for a cached area group for the two
 * ids, in either order. If there is none and both sides reach distinct level-three nodes, it
 * matches the destination's locality against cached country groups instead. Parents are reloaded
 * from the cache by id, and each match checks the contract's own details before the defaults.
 */
package br.com.melrodex.papaleguas.billing.billingcore.model;

import br.com.melrodex.papaleguas.billing.billingcore.repository.CacheRepository;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

import static br.com.melrodex.papaleguas.billing.billingcore.type.Cache.AREA_GROUP;
import static br.com.melrodex.papaleguas.billing.billingcore.type.Cache.COUNTRY_GROUP;
import static br.com.melrodex.papaleguas.billing.billingcore.type.Cache.MATRIX_ID;
import static br.com.melrodex.papaleguas.billing.billingcore.type.Cache.buildRowKey;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class Matrix implements Serializable {

    /**
     * Used in the cache row keys for area groups and to load a node as another node's parent.
     */
    private int id;
    private Matrix parent;
    private Locality locality;
    /**
     * Depth in the hierarchy: the search climbs while the origin's level is greater than 2 and
     * tries country groups when both sides are at level 3.
     */
    private int numLevel;

    /**
     * Throws a plain Exception when an area group or level-three country check is reached but
     * nothing matches, and returns empty once the origin's level drops to 2 or below. Before the
     * country branch, both detail lists must be non-empty, since it reads the first element of
     * each.
     */
    public Optional<ContractBillingDetail> searchRelationship(Locality localityDestiny, Matrix destiny, List<ContractBillingDetail> contractBillingDetails, List<ContractBillingDetail> contractBillingDetailDefaults, CacheRepository cache) throws Exception {
        ObjectMapper objectMapper = new ObjectMapper();
        Matrix destinySwp = destiny;
        Matrix origin = this;
        AreaGroup areaGroup = null;

        while((origin.getNumLevel() > 2) && areaGroup == null) {
            // The pair is tried as origin then destination first, then reversed.
            if(cache.containsKey(buildRowKey(AREA_GROUP.getValue(), origin.getId(), destinySwp.getId()))) {
                String json = cache.get(buildRowKey(AREA_GROUP.getValue(), origin.getId(), destinySwp.getId()));
                areaGroup = objectMapper.readValue(json, AreaGroup.class);
            } else {
                if(cache.containsKey(buildRowKey(AREA_GROUP.getValue(), destinySwp.getId(), origin.getId()))) {
                    String json = cache.get(buildRowKey(AREA_GROUP.getValue(), destinySwp.getId(), origin.getId()));
                    areaGroup = objectMapper.readValue(json, AreaGroup.class);
                }
            }

            if(areaGroup != null) {
                //Achei o relacionameno na Tarifa por Area
                for(AreaGroupPlan areaGroupPlan : areaGroup.getAreaGroupPlans()) {
                    // Only plans whose mobile flag equals the destination locality's count, and
                    // the first service plan id match wins.
                    if(localityDestiny.getMobile() == areaGroupPlan.getServicePlan().getFgMobile()) {
                        for(ContractBillingDetail contractBillingDetail : contractBillingDetails) {
                            if(contractBillingDetail.getServicePlan().getId() == areaGroupPlan.getServicePlan().getId()) {
                                return Optional.of(contractBillingDetail);
                            }
                        }

                        for(ContractBillingDetail contractBillingDetail : contractBillingDetailDefaults) {
                            if(contractBillingDetail.getServicePlan().getId() == areaGroupPlan.getServicePlan().getId()) {
                                return Optional.of(contractBillingDetail);
                            }
                        }
                    }
                }

                // Once an area group is found, the search ends here, with no fallback to parents
                // or country groups.
                throw new Exception();
            }

            // These checks run in sequence, not as alternatives. For example, origin level 5
            // against destination level 4 moves only the origin; if its parent is level 4, the
            // next pass moves both.
            if(origin.getNumLevel() == destinySwp.getNumLevel()) {
                origin = getMatrixParent(origin, cache);
                destinySwp = getMatrixParent(destinySwp, cache);
            }

            if(origin.getNumLevel() > destinySwp.getNumLevel()) {
                origin = getMatrixParent(origin, cache);
            }

            if(origin.getNumLevel() < destinySwp.getNumLevel()) {
                destinySwp = getMatrixParent(destinySwp, cache);
            }

            // A detail matches when its country group lists the destination's locality; the groups
            // are keyed by the contract billing id of the first detail in each list.
            if((origin.getNumLevel() == 3) && (destinySwp.getNumLevel() == 3) && (origin.getId() != destinySwp.getId())) {
                String json = cache.get(buildRowKey(COUNTRY_GROUP.getValue(), contractBillingDetails.get(0).getContractBilling().getId()));
                List<CountryGroup> countryGroups = objectMapper.readValue(json, new TypeReference<List<CountryGroup>>() {});

                for(CountryGroup countryGroup : countryGroups) {
                    for(Locality countryGroupLocality : countryGroup.getLocalities()) {
                        if(countryGroupLocality.getId() == destinySwp.getLocality().getId()) {
                            for(ContractBillingDetail contractBillingDetail : contractBillingDetails) {
                                if(contractBillingDetail.getCountryGroup().getId() == countryGroup.getId()) {
                                    return Optional.of(contractBillingDetail);
                                }
                            }
                        }
                    }
                }

                json = cache.get(buildRowKey(COUNTRY_GROUP.getValue(), contractBillingDetailDefaults.get(0).getContractBilling().getId()));
                countryGroups = objectMapper.readValue(json, new TypeReference<List<CountryGroup>>() {});
                for (CountryGroup countryGroup : countryGroups) {
                    for(Locality countryGroupLocality : countryGroup.getLocalities()) {
                        if(countryGroupLocality.getId() == destinySwp.getLocality().getId()) {
                            for(ContractBillingDetail contractBillingDetail : contractBillingDetailDefaults) {
                                if(contractBillingDetail.getCountryGroup().getId() == countryGroup.getId()) {
                                    return Optional.of(contractBillingDetail);
                                }
                            }
                        }
                    }
                }
                throw new Exception();
            }
        }
        return Optional.empty();
    }

    /**
     * Uses only the parent's id and reads the full parent from the cache, so the result carries
     * its own level and parent link; the given node's parent must be non-null.
     */
    private Matrix getMatrixParent(Matrix matrix, CacheRepository cache) throws Exception {
        ObjectMapper objectMapper = new ObjectMapper();
        String json = cache.get(buildRowKey(MATRIX_ID.getValue(), matrix.getParent().getId()));
        return objectMapper.readValue(json, Matrix.class);
    }

}
