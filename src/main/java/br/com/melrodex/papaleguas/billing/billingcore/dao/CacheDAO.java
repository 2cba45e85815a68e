/*
 * Chooses one cache backend at construction, either a Redis client or an in-memory map, and
 * forwards each lookup to it.
 */
package br.com.melrodex.papaleguas.billing.billingcore.dao;

import br.com.melrodex.papaleguas.billing.billingcore.repository.CacheRepository;

import java.util.Map;

public class CacheDAO implements CacheRepository{
	CacheRepository cacheRepository;

	public CacheDAO(Map<String, String> cacheMap, String connectionURL) {
		if(connectionURL != null && !connectionURL.isEmpty())
			this.cacheRepository = new CacheRedis(connectionURL);
		// Checked after the URL, so a non-empty map replaces the Redis backend when both are
		// given.
		if(cacheMap != null && !cacheMap.isEmpty())
			this.cacheRepository = new CacheMap(cacheMap);
	}

	@Override
	public String get(String key){
		return cacheRepository.get(key);
	}

	@Override
	public boolean containsKey(String key) {
		return cacheRepository.containsKey(key);
	}
}
