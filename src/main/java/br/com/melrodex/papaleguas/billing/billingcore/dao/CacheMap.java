/*
 * Serves CacheRepository lookups straight from a map of strings supplied by the caller.
 */
package br.com.melrodex.papaleguas.billing.billingcore.dao;

import br.com.melrodex.papaleguas.billing.billingcore.repository.CacheRepository;

import java.util.Map;

public class CacheMap implements CacheRepository{
	/**
	 * Held by reference, so later changes to the caller's map show up in lookups.
	 */
	Map<String, String> cacheMap;

	public CacheMap(Map<String, String> cacheMap) {
		this.cacheMap = cacheMap;
	}

	@Override
	public String get(String key){
		return cacheMap.get(key);
	}

	@Override
	public boolean containsKey(String key) {
		return cacheMap.containsKey(key);
	}
}
