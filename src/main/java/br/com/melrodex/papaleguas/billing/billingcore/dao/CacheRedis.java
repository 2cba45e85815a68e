/*
 * Answers cache lookups from Redis through a single Jedis client built from the given connection
 * string.
 */
package br.com.melrodex.papaleguas.billing.billingcore.dao;

import br.com.melrodex.papaleguas.billing.billingcore.repository.CacheRepository;

import redis.clients.jedis.Jedis;

public class CacheRedis implements CacheRepository{
	Jedis jc;

	public CacheRedis(String connectionURL) {
		this.jc = new Jedis(connectionURL);
	}

	@Override
	public String get(String key){
		return jc.get(key);
	}

	@Override
	public boolean containsKey(String key) {
		// Uses EXISTS, so any stored key counts as present.
		return jc.exists(key);
	}
}
