/*
 * Bills the same outgoing call as the first map-based test, but the sample cache is copied into a
 * live Redis and billing gets a null map and the server URL instead. Keys are written before
 * billing and deleted in a finally block, so a failing assertion does not leave them on the
 * server.
 */
package br.com.melrodex.papaleguas.billing.billingcore.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.melrodex.papaleguas.billing.billingcore.message.dto.TicketDomain;
import br.com.melrodex.papaleguas.billing.billingcore.model.Call;

import java.util.Map;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

// Needs a Redis server at REDIS_URL (default redis://localhost:6379): .ci/run starts one.
class BillingRedisTest {

    @Test
    void billsAnOutgoingCallFromRedis() throws Exception {
        String url = System.getenv().getOrDefault("REDIS_URL", "redis://localhost:6379");
        Map<String, String> sample = BillingServiceImplTest.sampleCache();

        try (Jedis jedis = new Jedis(url)) {
            // Each value is stored under its key as the JSON text that sampleCache produced.
            sample.forEach(jedis::set);
            try {
                // 120 s on a Tuesday at 10:00: 0.05 + 0.10 + 15 x 0.02
                Call call = new BillingServiceImpl().billing(
                        TicketDomain.of(BillingServiceImplTest.exit("10/03/2026", "10:00:00", "33445566")), null, url);

                assertEquals(1, call.getStatus().getId());
                assertEquals(0.45, call.getCost().doubleValue(), 1e-9);
            } finally {
                jedis.del(sample.keySet().toArray(new String[0]));
            }
        }
    }
}
