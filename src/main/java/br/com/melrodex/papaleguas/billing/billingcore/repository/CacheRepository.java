/*
 * Key-based read access to cached string values, plus a presence check.
 */
package br.com.melrodex.papaleguas.billing.billingcore.repository;

public interface CacheRepository {

    public String get(String key);

    public boolean containsKey(String key);
}
