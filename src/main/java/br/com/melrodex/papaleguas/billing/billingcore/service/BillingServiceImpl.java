/*
 * Prices one call ticket from JSON rows read through a CacheRepository and parsed with a shared
 * Jackson mapper. billing wraps the ticket in a Call and hands it to process. process first finds
 * the billed resource and its contract by trying MCDU, then secondary routing, then primary
 * routing, then the collecting center, and each later search runs only while no billing resource
 * is set. It then resolves default contracts, prefix, destination locality, matrices and the
 * contract billing detail, and prices exit-flow or MCDU calls through costs and
 * calculateCostByModulation. Before each of these stages it writes that stage's error status onto
 * the Call, so when a step throws, the returned Call shows which stage failed.
 */
package br.com.melrodex.papaleguas.billing.billingcore.service;

import br.com.melrodex.papaleguas.billing.billingcore.dao.CacheDAO;
import br.com.melrodex.papaleguas.billing.billingcore.message.dto.TicketDomain;
import br.com.melrodex.papaleguas.billing.billingcore.model.Calculate;
import br.com.melrodex.papaleguas.billing.billingcore.model.CalculateGroup;
import br.com.melrodex.papaleguas.billing.billingcore.model.Call;
import br.com.melrodex.papaleguas.billing.billingcore.model.CallStatus;
import br.com.melrodex.papaleguas.billing.billingcore.model.Contract;
import br.com.melrodex.papaleguas.billing.billingcore.model.ContractBillingDetail;
import br.com.melrodex.papaleguas.billing.billingcore.model.Fee;
import br.com.melrodex.papaleguas.billing.billingcore.model.HourDayDetail;
import br.com.melrodex.papaleguas.billing.billingcore.model.Locality;
import br.com.melrodex.papaleguas.billing.billingcore.model.Matrix;
import br.com.melrodex.papaleguas.billing.billingcore.model.Modulation;
import br.com.melrodex.papaleguas.billing.billingcore.model.Prefix;
import br.com.melrodex.papaleguas.billing.billingcore.model.Resource;
import br.com.melrodex.papaleguas.billing.billingcore.model.ResourceContract;
import br.com.melrodex.papaleguas.billing.billingcore.repository.CacheRepository;
import br.com.melrodex.papaleguas.billing.billingcore.type.Cache;
import br.com.melrodex.papaleguas.billing.billingcore.type.CallFlowType;
import br.com.melrodex.papaleguas.billing.billingcore.type.CallStatusType;
import br.com.melrodex.papaleguas.billing.billingcore.util.DateUtil;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class BillingServiceImpl{

    /**
     * Number of decimal places passed to DateUtil.doubleToDecimal when the summed cost is fixed,
     * before any tax gross-up.
     */
    private final static int DECIMAL = 5;

    /**
     * One mapper, built in the constructor, decodes every cached JSON row into typed lists.
     */
    private ObjectMapper objectMapper;

    /**
     * Set by billing to the CacheDAO it builds; process and the lookup helpers use the repository
     * passed to them instead.
     */
    CacheRepository cache;

    public BillingServiceImpl(){
        objectMapper = new ObjectMapper();
    }

    /**
     * Builds a cache over the given map and connection URL, turns the ticket into a Call and
     * prices it; an exception from these steps prints its message and yields null instead of a
     * Call.
     */
    public Call billing(TicketDomain ticketDomain, Map<String, String> cacheMap, String connectionURL){

        try {
            cache = new CacheDAO(cacheMap, connectionURL);

            Call call = Call.of(ticketDomain, cache);

            return this.process(call, cache);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }

        return null;
    }

    /**
     * Fills in and returns the same Call it receives, on success and on failure alike; after a
     * failure the Call keeps the status set before the failing step.
     */
    public Call process(Call call, CacheRepository cache) {

        try
        {
            // Every processed call gets the current time as billing date, even when processing
            // later fails.
            call.setBillingDate(new Date());

            // Order matters: an MCDU match wins over all routing, and the collecting center is
            // used only when no routing resource had a current contract.
            findMCDU(call, cache);

            if (call.getResourceBilling() == null) {

                findSecundaryRouting(call, cache);

                if (call.getResourceBilling() == null) {

                    findPrimaryRouting(call, cache);

                    if (call.getResourceBilling() == null) {

                        findCenter(call, cache);
                    }
                }
            }

            call.fillPrimitiveNumberByFlow();

            // When the call carries a net code that differs from the contract supplier's internal
            // number, the call is co-billed and switched to that net code's default contract
            // effective on the call date.
            Optional<String> internalNumberSupplier = call.getNetCode();

            if(internalNumberSupplier.isPresent() && !internalNumberSupplier.get().equals(call.getContract().getSupplier().getInternalNumber())){

                call.setCoobilling(true);

                String json = cache.get(Cache.buildRowKey(Cache.DEFAULT_CONTRACT.getValue(), internalNumberSupplier.get()));

                if(json == null) {
                    throw new Exception();
                }

                List<Contract> defaultContracts = objectMapper.readValue(json, new TypeReference<List<Contract>>(){});

                call.setContract(this.fillDefaultContract(defaultContracts, call.getDate()));
            }

            // The origin locality comes from whichever resource the lookups picked; it drives
            // prefix filling, the origin matrix, hour filtering and the tax rate.
            Locality localityOrigin = call.getResourceBilling().getLocality();

            // Loads the default contract of the (possibly switched) contract's supplier, then the
            // billing details of both that default contract and the call's own contract; a missing
            // row for any of them throws before this method sets any status.
            String json = cache.get(Cache.buildRowKey(Cache.DEFAULT_CONTRACT.getValue(), call.getContract().getSupplier().getInternalNumber()));

            if(json == null) {
                throw new Exception();
            }

            List<Contract> defaultContracts = objectMapper.readValue(json, new TypeReference<List<Contract>>(){});

            Contract contractDefault = this.fillDefaultContract(defaultContracts, call.getDate());

            json = cache.get(Cache.buildRowKey(Cache.CONTRACT_BILLING_DETAIL.getValue(), contractDefault.getId()));

            if(json == null) {
                throw new Exception();
            }

            List<ContractBillingDetail> contractBillingDetailDefaults = objectMapper.readValue(json, new TypeReference<List<ContractBillingDetail>>(){});

            json = cache.get(Cache.buildRowKey(Cache.CONTRACT_BILLING_DETAIL.getValue(), call.getContract().getId()));

            if(json == null) {
                throw new Exception();
            }

            List<ContractBillingDetail> contractBillingDetails = objectMapper.readValue(json, new TypeReference<List<ContractBillingDetail>>(){});

            //PREFIXO
            call.setPrefixdNumber(call.fillPrefixNumber(
                    call.getNumberWithoutPrefix(),
                    localityOrigin,
                    call.getFlow()));

            // From here each stage first stores its error status and then does the work that can
            // fail.
            call.setStatus(CallStatus.builder().id(CallStatusType.prefix_error.value()).build());

            Optional<Prefix> prefix = call.findPrefixByCalledNumber(cache);

            if(!prefix.isPresent()){
                throw new Exception();
            }

            call.setPrefix(prefix.get());

            Locality localityDestiny = prefix.get().getLocality();

            call.setLocalityDestiny(localityDestiny);

            call.setStatus(CallStatus.builder().id(CallStatusType.matrix_error.value()).build());

            // Both origin and destination need a matrix; the pair is used below to select the
            // billing detail.
            Optional<Matrix> matrixOrigin = localityOrigin.findMatrix(cache);

            Optional<Matrix> matrixDestiny = localityDestiny.findMatrix(cache);

            if(!matrixOrigin.isPresent() || !matrixDestiny.isPresent()) {
                throw new Exception();
            }

            call.setStatus(CallStatus.builder().id(CallStatusType.service_error.value()).build());

            Optional<ContractBillingDetail> contractBillingDetail = null;

            // An MCDU call whose first own billing detail has a transport fee flag of 1 takes that
            // detail directly; every other call asks the origin matrix to relate the destination
            // locality and matrix, passing both the contract's and the default contract's details.
            if(call.isUseMcdu() && !contractBillingDetails.isEmpty() && contractBillingDetails.get(0).getContractBilling().getHasTransportFee() == 1){
                contractBillingDetail = Optional.of(contractBillingDetails.get(0));
            }else {
                contractBillingDetail = matrixOrigin.get().searchRelationship(localityDestiny, matrixDestiny.get(), contractBillingDetails, contractBillingDetailDefaults, cache);
            }

            if(!contractBillingDetail.isPresent()) {
                throw new Exception();
            }

            call.setContractBillingDetail(contractBillingDetail.get());

            // Marks the call when the chosen detail belongs to a different contract than the one
            // resolved for the call.
            if(call.getContractBillingDetail().getContract().getId() != call.getContract().getId()){
                call.setUseDefaultContract(true);
            }

            // Only exit-flow calls and MCDU calls are priced; any other call is finished here at
            // zero cost with ok status.
            if(!call.getFlow().getType().equals(CallFlowType.exit) && !call.isUseMcdu()){
                call.setCost(BigDecimal.ZERO);
                call.setStatus(CallStatus.builder().id(CallStatusType.ok.value()).build());
                return call;
            }

            call.setStatus(CallStatus.builder().id(CallStatusType.hour_error.value()).build());

            // Splits the call duration into seconds per modulation for the call's hour and date;
            // costs then prices each modulation separately.
            Map<Modulation, Integer> secondsModulation = HourDayDetail.filterByHour(
                    contractBillingDetail.get(),
                    call.getHour(),
                    call.getDuration(),
                    call.getDate(),
                    localityOrigin, cache);

            // A null or empty split ends processing with hour_error.
            if(secondsModulation == null || secondsModulation.isEmpty()) {
                throw new Exception();
            }

            call.setStatus(CallStatus.builder().id(CallStatusType.calculate_group_error.value()).build());

            CalculateGroup calculateGroup = contractBillingDetail.get().getCalculateGroup();

            if(calculateGroup == null) {
                throw new Exception();
            }

            call.setStatus(CallStatus.builder().id(CallStatusType.calculate_error.value()).build());

            // Sums the fee-based cost of all modulations and fixes it to DECIMAL places.
            double cost = DateUtil.doubleToDecimal(
                    costs(
                            calculateGroup.getId(),
                            secondsModulation,
                            contractBillingDetail.get(),
                            call, cache), BillingServiceImpl.DECIMAL);

            call.setCost(BigDecimal.valueOf(cost));

            // When hasTax is 0, the cost is grossed up as 100 × cost / rate: a rate of 80 turns a
            // cost of 2.0 into 2.5. This result is not rounded again.
            if(call.getContractBillingDetail().getContractBilling().getHasTax() == 0)
            {
                double costWithTax = (100.0 * cost) / localityOrigin.calculateEbillingTaxByLocalityAndCompany(
                        call.getDate(), cache);

                call.setCost(BigDecimal.valueOf(costWithTax));
            }

            call.setStatus(CallStatus.builder().id(CallStatusType.ok.value()).build());

            return call;
        }
        catch (Exception e){

            System.out.println("Ligacao com erro trace: ");
            e.printStackTrace();

            return call;
        }
    }

    /**
     * Picks the contract with the latest effective date not after the given date. The list is
     * sorted in place, newest effective date first and null dates last, and a contract with a null
     * date is never chosen. For dates d1 < d2 < d3 and a call date between d2 and d3, the sort
     * gives d3, d2, d1 and d2 is returned. Returns null when no contract has started by that date.
     */
    private Contract fillDefaultContract(List<Contract> defaultContracts, Date date){

        Collections.sort(defaultContracts, (o1, o2) -> {

            if(o1.getEffective()!=null && o2.getEffective()!=null){
                return o2.getEffective().compareTo(o1.getEffective());
            }
            return Boolean.compare(o1.getEffective() == null, o2.getEffective() == null);
        });

        for(Contract c:defaultContracts){
            if(c.getEffective() != null && !c.getEffective().after(date)){
                return c;
            }
        }

        return null;
    }

    /**
     * Uses the collecting center itself as billing resource. Unlike the other lookups it does not
     * stop at the first match, so when several resource contracts have a current contract, the
     * last one in the list wins; if none has one, the billing resource stays unset.
     */
    private void findCenter(Call call, CacheRepository cache) throws Exception {

        String json = cache.get(Cache.buildRowKey(Cache.RESOURCE_CONTRACT.getValue(),
                call.getCenterCollect().getId()));

        if(json == null) {
            throw new Exception();
        }

        List<ResourceContract> resourceContracts = objectMapper.readValue(json, new TypeReference<List<ResourceContract>>(){});

        for (ResourceContract resourceContract : resourceContracts) {

            Optional<Contract> contract = resourceContract.getCurrentContract(call.getDate());

            if (contract.isPresent()) {
                call.setContract(contract.get());
                call.setResourceBilling(call.getCenterCollect());
                call.setCenterOrigin(call.getCenterCollect());
            }
        }
    }

    /**
     * Tries each MCDU resource of the call in list order and takes the first whose resource
     * contracts yield a contract current on the call date, recording the resource, its parent as
     * origin center and the MCDU flag. A resource without a cached contract row throws at once,
     * even if a later resource would have matched.
     */
    private void findMCDU(Call call, CacheRepository cache) throws Exception {

        Optional<List<Resource>> mcdusOpt = call.getMCDUObjects(cache);

        if(mcdusOpt.isPresent()) {

            List<Resource> mcdus = mcdusOpt.get();

            for (Resource m : mcdus) {

                String json = cache.get(Cache.buildRowKey(Cache.RESOURCE_CONTRACT.getValue(),
                        m.getId()));

                if(json == null) {
                    throw new Exception();
                }

                List<ResourceContract> resourceContracts = objectMapper.readValue(json, new TypeReference<List<ResourceContract>>(){});

                for (ResourceContract resourceContract : resourceContracts) {

                    Optional<Contract> contract = resourceContract.getCurrentContract(call.getDate());

                    if (contract.isPresent()) {
                        call.setContract(contract.get());
                        call.setResourceBilling(m);
                        call.setCenterOrigin(m.getParent());
                        call.setUseMcdu(true);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Same first-match search as findMCDU, over the secondary routing resources and without
     * setting the MCDU flag.
     */
    private void findSecundaryRouting(Call call, CacheRepository cache) throws Exception {

        Optional<List<Resource>> secondaryOpt = call.getSecundaryRouting(cache);

        if(secondaryOpt.isPresent()) {

            List<Resource> secondarys = secondaryOpt.get();

            for (Resource s : secondarys) {

                String json = cache.get(Cache.buildRowKey(Cache.RESOURCE_CONTRACT.getValue(), s.getId()));

                if(json == null) {
                    throw new Exception();
                }

                List<ResourceContract> resourceContracts = objectMapper.readValue(json, new TypeReference<List<ResourceContract>>(){});

                for (ResourceContract resourceContract : resourceContracts) {

                    Optional<Contract> contract = resourceContract.getCurrentContract(call.getDate());

                    if (contract.isPresent()) {
                        call.setContract(contract.get());
                        call.setResourceBilling(s);
                        call.setCenterOrigin(s.getParent());
                        return;
                    }
                }
            }
        }
    }

    /**
     * Same first-match search over the primary routing resources; it runs only when neither MCDUs
     * nor secondary routing set a billing resource.
     */
    private void findPrimaryRouting(Call call, CacheRepository cache) throws Exception {

        Optional<List<Resource>> primaryOpt = call.getPrimaryRouting(cache);

        if(primaryOpt.isPresent()) {

            List<Resource> primarys = primaryOpt.get();

            for (Resource p : primarys) {

                String json = cache.get(Cache.buildRowKey(Cache.RESOURCE_CONTRACT.getValue(), p.getId()));

                if(json == null) {
                    throw new Exception();
                }

                List<ResourceContract> resourceContracts = objectMapper.readValue(json, new TypeReference<List<ResourceContract>>(){});

                for (ResourceContract resourceContract : resourceContracts) {

                    Optional<Contract> contract = resourceContract.getCurrentContract(call.getDate());

                    if (contract.isPresent()) {
                        call.setContract(contract.get());
                        call.setResourceBilling(p);
                        call.setCenterOrigin(p.getParent());
                        return;
                    }
                }
            }
        }
    }

    /**
     * Adds up, for each modulation, the cost of its seconds under the fee valid on the call date
     * and the calculate steps of the group. A missing fee or calculate list throws, which process
     * reports as calculate_error.
     */
    public double costs(Integer idCalculateGroup, Map<Modulation, Integer> secondsModulation,
                               ContractBillingDetail contractBillingDetail, Call call, CacheRepository cache) throws Exception {

        List<Fee> fees = null;

        List<Calculate> calculateList = null;

        double cost = 0.0;

        boolean applyConnectionvalue = false;

        // The connection value is added once, with whichever modulation the map yields first, so
        // the map's order does not change the total.
        for (Modulation m : secondsModulation.keySet()) {

            String json = null;

            Fee fee = null;

            //Cache fee
            json = cache.get(Cache.buildRowKey(Cache.FEE.getValue(),
                    contractBillingDetail.getId(), m.getId()));

            if(json != null && !json.isEmpty()){

                fees = objectMapper.readValue(json, new TypeReference<List<Fee>>(){});

                // Sorts fees newest validity first; a pair that involves a null validity compares
                // as equal.
                Collections.sort(fees, (o1, o2) -> {

                    if(o1.getValidity()!=null && o2.getValidity()!=null){
                        return o2.getValidity().compareTo(o1.getValidity());
                    }
                    return 0;
                });

                // The first fee whose validity is not after the call date is the latest fee
                // already in force.
                for(Fee f:fees){
                    if(!f.getValidity().after(call.getDate())){
                        fee = f;
                        break;
                    }
                }
            }

            if(fee == null){
                throw new Exception();
            }

            //Cache calculate
            json = cache.get(Cache.buildRowKey(Cache.CALCULATE.getValue(), idCalculateGroup));

            if(json != null && !json.isEmpty()){
                calculateList = objectMapper.readValue(json, new TypeReference<List<Calculate>>(){});
            }

            long secondsRemaing = secondsModulation.get(m);

            if(calculateList == null || calculateList.isEmpty())
            {
                throw new Exception();
            }

            // the connection value is charged only once per call
            if(!applyConnectionvalue)
            {
                cost += fee.getValueConnection();
                applyConnectionvalue = true;
            }

            cost += calculateCostByModulation(calculateList, secondsRemaing, fee);
        }

        return cost;
    }

    /**
     * Charges the seconds through the calculate steps in order. Each step bills its whole duration
     * in unit-sized slices, and each slice costs calculate × fee value. Once the steps run out,
     * the last step repeats until no seconds remain, and a unit of 0 charges one slice and ends
     * billing. Example: steps (duration 30, unit 30, calculate 1) and (6, 6, 0.2), fee value 0.5,
     * 40 seconds give 0.5, then 0.1 leaving 4 seconds, then 0.1 again, for a total of 0.7.
     */
    public double calculateCostByModulation(List<Calculate> calculateList, long secondsRemaing, Fee fee){

        double cost = 0.0;

        Iterator<Calculate> i = calculateList.iterator();

        long secondsRemaingInUnit = 0;

        Calculate calculate = null;

        while(secondsRemaing > 0){

            // Once the iterator is exhausted, calculate keeps the previous step, which is how the
            // last step repeats; costs rejects an empty list before this method is called.
            if(i.hasNext()){
                calculate = i.next();
            }

            secondsRemaingInUnit = calculate.getDuration();

            // A step's whole duration is charged even if the seconds run out inside it: duration
            // 60 with unit 30 always charges two slices.
            do{
                if(calculate.getUnit() == 0){
                    secondsRemaing = 0;
                    secondsRemaingInUnit = 0;
                }
                else {
                    secondsRemaing -= calculate.getUnit();
                }

                cost += calculate.getCalculate() * fee.getValue();
                secondsRemaingInUnit -= calculate.getUnit();

            }while (secondsRemaingInUnit > 0);
        }

        return cost;
    }
}
