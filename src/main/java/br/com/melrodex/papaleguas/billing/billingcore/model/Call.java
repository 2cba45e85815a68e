/*
 * Models one billed call: `of` builds it from a ticket plus the center found in the cache, and the
 * other methods derive numbers, trunks, routes and cached lookups from its fields. The flow id
 * decides which field the raw primitive number feeds (identified for entry and internal, dialed
 * otherwise) and which one `getCallNumber` returns. The MCDU and routing lookups key the
 * `CacheRepository` by the center resource's company id, so `center` must be set before they run.
 * `findPrefixByCalledNumber` depends on `prefixdNumber` and `date` being filled, and
 * `fillPrefixNumber` produces such a normalized number from the unprefixed one.
 */
package br.com.melrodex.papaleguas.billing.billingcore.model;

import br.com.melrodex.papaleguas.billing.billingcore.message.dto.TicketDomain;
import br.com.melrodex.papaleguas.billing.billingcore.repository.CacheRepository;
import br.com.melrodex.papaleguas.billing.billingcore.type.Cache;
import br.com.melrodex.papaleguas.billing.billingcore.type.CallFlowType;
import br.com.melrodex.papaleguas.billing.billingcore.util.DateUtil;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok generates the getters, setters, equals/hashCode, builder and both constructors used by
 * `of` and the lookup methods.
 */
@Data
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class Call implements Serializable {
	
	private Center center;
	
	private Resource centerCollect;
	
	private Date date;
	
	private Date hour;
	
	private int duration;
	
	private int nrCallManagerKeyOrig;
	
	private int nrCallManagerKeyDest;
	
	private int callManagerConference;
	
	private int callWait;
	
	private CallFlow flow;
	
	private String primitiveNumber;
	
	private String extension;
	
	private String password;
	
	private String routeEntry;
	
	private String routeExit;
	
	private String trunkEntry;
	
	private String trunkExit;
	
	private String project;
	
	private String mcdu;
	
	private String internalCenter;
	
	private CallType type;
	
	private BigDecimal cost;
	
	private CallStatus status;
	
	private Date billingDate;
	
	private Resource centerOrigin;
	
	private String identifiedNumber;
	
	private String dialedNumber;
	
	private Resource resourceBilling;
	
	private String prefixdNumber;
	
	private Prefix prefix;
	
	private Locality localityDestiny;
	
	private Contract contract;
	
	private ContractBillingDetail contractBillingDetail;
	
	private boolean coobilling;
	
	private boolean useDefaultContract;
	
	private boolean useMcdu;
	
	/**
	 * Shortest leading slice `findPrefixByCalledNumber` tries; numbers shorter than this get no
	 * lookup at all.
	 */
	public static final int QTDE_DIGITOS_PREFIXO_REGIAO = 4;
	
	/**
	 * Needs `flow` set; only the exit flow id selects the dialed number, any other id returns the
	 * identified number.
	 */
	public String getCallNumber() {
		if(getFlow().getId() == CallFlowType.exit.value()) {
			return getDialedNumber();
		}
		
		return getIdentifiedNumber();
	}
	
	/**
	 * Copies the primitive number into exactly one of identified or dialed number, leaving the
	 * other field untouched; a flow id other than entry or internal goes to the dialed branch.
	 */
	public void fillPrimitiveNumberByFlow() {
		if(getFlow().getId() == CallFlowType.entry.value() || getFlow().getId() == CallFlowType.internal.value()) {
			if("".equals(getPrimitiveNumber())) {
				setIdentifiedNumber("");
			}else {
				setIdentifiedNumber(getPrimitiveNumber());	
			}
		} else {
			if("".equals(getPrimitiveNumber())) {
				setDialedNumber("");
			}else {
				setDialedNumber(getPrimitiveNumber());
			}
		}
	}
	
	/**
	 * Exit trunk wins over entry trunk; null and empty strings both count as absent.
	 */
	public Optional<String> getTrunk() {
		if(getTrunkExit()!= null && !getTrunkExit().isEmpty()) {
			return Optional.of(getTrunkExit());
		} else if(getTrunkEntry()!= null && !getTrunkEntry().isEmpty()) {
			return Optional.of(getTrunkEntry());
		} 
		return Optional.empty();
	}
	
	/**
	 * Same precedence as `getTrunk`: exit route first, then entry route.
	 */
	public Optional<String> getRoute() {
		if(getRouteExit() != null && !getRouteExit().isEmpty()) {
			return Optional.of(getRouteExit());
		} else if(getRouteEntry()!= null && !getRouteEntry().isEmpty()) {
			return Optional.of(getRouteEntry());
		}
		return Optional.empty();
	}
	
	/**
	 * Fails with an Exception when the center key is not cached; blank manager keys, conference
	 * and ring stay 0, while non-numeric values make `Integer.parseInt` throw.
	 */
	public static Call of(final TicketDomain ticketDomain, final CacheRepository cache) throws Exception {
		final ObjectMapper objectMapper = new ObjectMapper();
		final Call call = new Call();
		Center center = null;
		
		// Key combines the center-collect cache type with the ticket's center id, the same form
		// `Cache.buildRowKey` builds for the other lookups.
		String centerRowkey = Cache.buildRowKey(Cache.CENTER_COLLECT.getValue(), ticketDomain.getId_center());
		if (cache.containsKey(centerRowkey)) {
			center = objectMapper.readValue(cache.get(centerRowkey), Center.class);
			call.setCenter(center);
			call.setCenterCollect(center.getResource());
			call.setDate(DateUtil.formatDate(ticketDomain.getData(), true, "dd/MM/yyyy"));
			call.setHour(DateUtil.formatDate(ticketDomain.getHora_inicio(), true, "HH:mm:ss"));
			// Duration text is parsed as HH:mm:ss and turned into an int second count by
			// `DateUtil.daysAndHoursInSeconds`.
			call.setDuration(DateUtil.daysAndHoursInSeconds(DateUtil.formatDate(ticketDomain.getDuracao(), true, "HH:mm:ss")));
		
			if (ticketDomain.getNr_call_manager_key_orig() != null && !"".equals(ticketDomain.getNr_call_manager_key_orig())) {
				call.setNrCallManagerKeyOrig(Integer.parseInt(ticketDomain.getNr_call_manager_key_orig()));
			}

			if (ticketDomain.getNr_call_manager_key_dest() != null && !"".equals(ticketDomain.getNr_call_manager_key_dest())) {
				call.setNrCallManagerKeyDest(Integer.parseInt(ticketDomain.getNr_call_manager_key_dest()));
			}

			if (ticketDomain.getCall_manager_conference() != null && !"".equals(ticketDomain.getCall_manager_conference())) {
				call.setCallManagerConference(Integer.parseInt(ticketDomain.getCall_manager_conference()));
			}

			if(ticketDomain.getRing() != null && !"".equals(ticketDomain.getRing())) {
				call.setCallWait(DateUtil.daysAndHoursInSeconds(DateUtil.formatDate(ticketDomain.getRing(), true, "HH:mm:ss")));
			}
			
			// Entry is the default, so a flow description matching none of the three checks below
			// is treated as an entry call.
			int callFlow = CallFlowType.entry.value();
			
			if(CallFlowType.entryDescription.description().equals(ticketDomain.getFluxo())) {
				callFlow = CallFlowType.entry.value();
			}
			
			if(CallFlowType.exitDescription.description().equals(ticketDomain.getFluxo())) {
				callFlow = CallFlowType.exit.value();
			}
			
			if(CallFlowType.internalDescription.description().equals(ticketDomain.getFluxo())) {
				callFlow = CallFlowType.internal.value();
			}
			
			call.setFlow(CallFlow.builder().id(callFlow).build());
			// Same split as `fillPrimitiveNumberByFlow`: entry and internal calls take the origin
			// number, exit calls the dialed number, with null turned into an empty string.
			if(call.getFlow().getId() == CallFlowType.entry.value() || call.getFlow().getId() == CallFlowType.internal.value()) {
				call.setPrimitiveNumber(ticketDomain.getNumero_origem() == null ? "" : ticketDomain.getNumero_origem());
			} else {
				call.setPrimitiveNumber(ticketDomain.getNumero_discado() == null ? "" : ticketDomain.getNumero_discado());
			}
			call.setExtension(ticketDomain.getNumero_ramal());
			call.setPassword(ticketDomain.getSenha());
			call.setRouteEntry(ticketDomain.getRota_entrada());
			call.setRouteExit(ticketDomain.getRota_saida());
			call.setTrunkEntry(ticketDomain.getLinha_entrada());
			call.setTrunkExit(ticketDomain.getLinha_saida());
			call.setProject(ticketDomain.getProjeto());
			call.setMcdu(ticketDomain.getMcdu());
			// Null internal center becomes an empty string; the other copied ticket fields keep
			// null as is.
			call.setInternalCenter(ticketDomain.getCentral_interno() == null ? "" : ticketDomain.getCentral_interno());
	        
			return call;
		}
        
		throw new Exception("Erro ao encontrar central no cache -> " + centerRowkey);
	}
	
	
	/**
	 * Returns empty when the MCDU is blank or the cache has no entry; a JSON that cannot be read
	 * as a Resource list is rethrown as a plain Exception carrying the JSON text.
	 */
	public Optional<List<Resource>> getMCDUObjects(final CacheRepository cache) throws Exception {
		final ObjectMapper objectMapper = new ObjectMapper();
		
		if (getMcdu() == null || getMcdu().isEmpty()) {
			return Optional.empty();
		}
		
		String key = Cache.buildRowKey(Cache.MCDU.getValue(), getCenter().getResource().getIdCompany(), getMcdu());
		final String json = cache.get(key);
		
		if(json == null || json.isEmpty()) {
			return Optional.empty();
		}
		
		try {
			List<Resource> resources = objectMapper.readValue(json, new TypeReference<List<Resource>>() {
			});
			return Optional.of(resources);
		} catch (Exception ex) {
			throw new Exception("Nao foi possivel restaurar o json -> " + json);
		}
	}
	
	/**
	 * Looks up secondary routing by trunk, so an exit trunk is used when present, else the entry
	 * trunk; empty when neither exists or the cache misses.
	 */
	public Optional<List<Resource>> getSecundaryRouting(final CacheRepository cache) throws Exception {
		final ObjectMapper objectMapper = new ObjectMapper();
		String trunk = null;
		
		if (!getTrunk().isPresent()) {
			return Optional.empty();
		}
		
		trunk = getTrunk().get();
		
		String key = Cache.buildRowKey(Cache.SECONDARY_ROUTING.getValue(), getCenter().getResource().getIdCompany(), trunk);
		final String json = cache.get(key);
		
		if (json == null || json.isEmpty()) {
			return Optional.empty();
		}
		
		try {
			List<Resource> resources = objectMapper.readValue(json, new TypeReference<List<Resource>>() {
			});
			return Optional.of(resources);
		} catch (Exception ex) {
			throw new Exception("Nao foi possivel restaurar o json -> " + json);
		}
	}
	
	/**
	 * Same as the secondary lookup, but keyed by route (exit route before entry route) under the
	 * primary-routing cache type.
	 */
	public Optional<List<Resource>> getPrimaryRouting(final CacheRepository cache) throws Exception {
		final ObjectMapper objectMapper = new ObjectMapper();
		String route = null;
		
		if (!getRoute().isPresent()) {
			return Optional.empty();
		}
		
		route = getRoute().get();
		
		String key = Cache.buildRowKey(Cache.PRIMARY_ROUTING.getValue(), getCenter().getResource().getIdCompany(), route);
		final String json = cache.get(key);
		
		if(json == null || json.isEmpty()) {
			return Optional.empty();
		}
		
		try {
			List<Resource> resources = objectMapper.readValue(json, new TypeReference<List<Resource>>() {
			});
			return Optional.of(resources);
		} catch (Exception ex) {
			throw new Exception("Nao foi possivel restaurar o json -> " + json);
		}
	}
	
	/**
	 * Longest-match search: for "551133445566" it tries the 12-digit key, then 11, down to 4, and
	 * the first cached list holding a prefix valid on the call date wins; a cached list with no
	 * valid prefix lets the loop go on to shorter keys.
	 */
	public Optional<Prefix> findPrefixByCalledNumber(final CacheRepository cache) throws Exception {
		final ObjectMapper objectMapper = new ObjectMapper();
		
		final String called = getPrefixdNumber();
		for (int i = called.length(); i >= QTDE_DIGITOS_PREFIXO_REGIAO; i--) {
			final String cn = called.substring(0, i);
			final String json = cache.get(Cache.buildRowKey(Cache.PREFIX.getValue(), cn));
			
			if(json == null || json.isEmpty()) {
				continue;
			}
			final List<Prefix> prefixes = objectMapper.readValue(json, new TypeReference<List<Prefix>>() {});
			
			// Sorts by begin date descending so the most recently started prefix is checked first;
			// pairs where either begin is null compare as equal.
			Collections.sort(prefixes, (o1, o2) -> {
				if(o1.getBegin() != null && o2.getBegin() != null) {
					return o2.getBegin().compareTo(o1.getBegin());
				}
				return 0;
			});
			
			for (Prefix p : prefixes) {
				// Valid when begin is on or before the call date and end is open (null) or on or
				// after it.
				if(!p.getBegin().after(getDate()) && (p.getEnd() == null || !p.getEnd().before(getDate()))){
					return Optional.of(p);
				}
			}
		}
		
		return Optional.empty();
	}
	
	
	/**
	 * Dialed number first, then identified number, else an empty string when both are null or
	 * empty.
	 */
	public String getNumberWithoutPrefix() {
		if(getDialedNumber() == null || getDialedNumber().isEmpty()) {
			if(getIdentifiedNumber() == null || getIdentifiedNumber().isEmpty()) {
				return "";
			}else {
				return getIdentifiedNumber();
			}
		}else {
			return getDialedNumber();
		}
	}
	
	/**
	 * Normalizes a number to country-code form by flow and length; internal calls and unmatched
	 * lengths come back unchanged, and the final empty string is reached only when the type
	 * matches none of the three cases.
	 */
	public String fillPrefixNumber(final String numberWithoutPrefix, final Locality localityOrigin, final CallFlow callFlow) {
		
		switch (callFlow.getType()) {
			case entry:
				switch (numberWithoutPrefix.length()) {
					case 10: // ddd + numero (ex: 1133445566 ou 11966778899)
					case 11:
						return localityOrigin.getCountryCode().concat(numberWithoutPrefix);
					default:
						return numberWithoutPrefix;
				}
			
			case exit:
				switch (numberWithoutPrefix.length()) {
					case 8: // numero fixo (ex: 33445566)
					case 9: // numero mobile (ex: 966778899)
						// With country code "55" and area code "11", "33445566" (8 digits) becomes
						// "551133445566".
						return localityOrigin.getCountryCode().concat(localityOrigin.getAreaCode()).concat(numberWithoutPrefix);
					case 10: // ddd + numero (ex: 1133445566 ou 11966778899)
					case 11:
						return localityOrigin.getCountryCode().concat(numberWithoutPrefix);
					case 13: // 0 + operadora + ddd + numero
					case 14:
						if(numberWithoutPrefix.matches("^0[1-9].*")) {
							// Drops the leading 0 and the two carrier digits: "0211133445566" (13
							// digits) becomes country code plus "1133445566". A 13/14-digit number
							// that fails the pattern falls through to the international check.
							return localityOrigin.getCountryCode().concat(numberWithoutPrefix.substring(3));
						}
					default:
						break;
						
				}
				
				// 00 + operadora + numero internacional
				if (numberWithoutPrefix.matches("^00.*")) {
					// Strips "00" and the two carrier digits, leaving the international number
					// without the country code from the origin locality.
					return numberWithoutPrefix.substring(4);
				}
				
				return numberWithoutPrefix;
			case internal:
				return numberWithoutPrefix;
		}
		
		return "";
	}
	
	/**
	 * Reads the carrier code from `getNumberWithoutPrefix`: digits 3–4 after "00", digits 2–3
	 * after a single 0 followed by 1–9, so "0211133445566" gives "21"; empty for numbers not
	 * starting with 0.
	 */
	public Optional<String> getNetCode(){
		if (getNumberWithoutPrefix().matches("^00.*")) {
			return Optional.of(getNumberWithoutPrefix().substring(2,4));
		} else if(getNumberWithoutPrefix().matches("^0[1-9].*")) {
			return Optional.of(getNumberWithoutPrefix().substring(1,3));
		}
		return Optional.empty();
	} 
}
