/*
 * Drives BillingServiceImpl.billing end to end over an in-memory copy of example/cache.json; most
 * tests edit their copy to isolate one rule, such as hour-band splits, holidays, routing order,
 * contract choice, tax gross-up or error status. Every line built here lasts 120 s, so each
 * expected cost is derived from that length. sampleCache returns a new map on each call, so one
 * case's edits never reach another.
 */
package br.com.melrodex.papaleguas.billing.billingcore.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.melrodex.papaleguas.billing.billingcore.message.dto.TicketDomain;
import br.com.melrodex.papaleguas.billing.billingcore.model.Call;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

// Bills tickets through billing(ticket, map, null) on the sample cache, example/cache.json.
// Fees: modulation 1 (weekdays 08:00-19:59) 0.10, modulation 2 0.04, connection 0.05 once;
// calculation units: the first 30 s count 1.0 x fee, each further 6 s 0.2 x fee.
class BillingServiceImplTest {

    /**
     * Each top-level property becomes one entry, its value re-serialised as compact JSON text; the
     * relative path resolves against the working directory.
     */
    static Map<String, String> sampleCache() throws IOException {
        Map<String, String> cache = new HashMap<>();
        new ObjectMapper().readTree(new File("example/cache.json")).properties()
                .forEach(e -> cache.put(e.getKey(), e.getValue().toString()));
        return cache;
    }

    /**
     * Route fills field 10 before trunk in 11, unlike the argument order; the duration 00:02:00
     * and 2001 are fixed, and empty strings hold all 22 positions.
     */
    static String ticket(String flow, String date, String hour, String origin, String dialed, String trunk, String route, String mcdu, String center) {
        return String.join(";", flow, date, hour, "00:02:00", "2001", origin, dialed, "", "", route, trunk,
                "", "", mcdu, "", "", "", "", "", "", "", center);
    }

    /**
     * Route R1 and center 1, with no origin, trunk or MCDU, resolve to resource 201.
     */
    static String exit(String date, String hour, String dialed) {
        return ticket("SAIDA", date, hour, "", dialed, "", "R1", "", "1");
    }

    /**
     * The null URL is the reverse of BillingRedisTest, which passes a null map.
     */
    static Call bill(String line, Map<String, String> cache) {
        return new BillingServiceImpl().billing(TicketDomain.of(line), cache, null);
    }

    static double cost(Call call) {
        return call.getCost().doubleValue();
    }

    @Test
    void outgoingCallPaysConnectionOnceAndEachUnitWithTheFeeInForce() throws IOException {
        // 120 s on a Tuesday at 10:00: 0.05 + 0.10 + 15 x 0.02; the fee valid from 2030 is not used
        Call call = bill(exit("10/03/2026", "10:00:00", "33445566"), sampleCache());

        assertEquals(1, call.getStatus().getId());
        // Route R1's resource 201 leads to contract 50 and its detail 501, whose FEE|501|1 entry
        // holds the modulation 1 fee.
        assertEquals(201, call.getResourceBilling().getId());
        assertEquals(50, call.getContract().getId());
        assertEquals(501, call.getContractBillingDetail().getId());
        // An eight-digit number gets 55 and area code 11 prepended; a number that carries its own
        // area code, as below, gets only 55.
        assertEquals("551133445566", call.getPrefixdNumber());
        assertEquals(0.45, cost(call), 1e-9);

        // area code and a nine-digit mobile number
        call = bill(exit("10/03/2026", "10:00:00", "11966778899"), sampleCache());
        assertEquals("5511966778899", call.getPrefixdNumber());
        assertEquals(1, call.getStatus().getId());
    }

    @Test
    void unitOfZeroChargesItsWeightOnceAndCostRoundsHalfUp() throws IOException {
        Map<String, String> cache = sampleCache();
        // Unit 0 leaves no step after the first 30 s, so the cost is 0.05 plus 0.10 once; the
        // preemptive timeout turns a loop that never advances into a failure rather than a hang.
        cache.put("CALCULATE|1", "[{\"id\":1,\"duration\":30,\"unit\":0,\"calculate\":1.0}]");
        assertEquals(0.15, assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> cost(bill(exit("10/03/2026", "10:00:00", "33445566"), cache))), 1e-9);

        // a connection-only fee of 0.450005 rounds to 0.45001
        cache.put("FEE|501|1", "[{\"id\":1,\"value\":0,\"valueConnection\":0.450005,\"validity\":\"2020-01-01\"}]");
        // Value 0 zeroes every unit and leaves only the connection fee, which exposes half-up
        // rounding at five decimal places.
        assertEquals(0.45001, cost(bill(exit("10/03/2026", "10:00:00", "33445566"), cache)), 1e-9);
    }

    @Test
    void callAcrossTwoHourBandsSplitsItsSecondsBetweenTheModulations() throws IOException {
        // from 19:59:00: 59 s at 0.10 (0.10 + 5 x 0.02) and 61 s at 0.04 (0.04 + 6 x 0.008), plus 0.05
        Call call = bill(exit("10/03/2026", "19:59:00", "33445566"), sampleCache());

        // Partial six-second steps count whole, and each band restarts its first 30 s unit: 59 -
        // 30 = 29 s gives 5 steps, 61 - 30 = 31 s gives 6, and 0.20 + 0.088 + 0.05 = 0.338.
        assertEquals(0.338, cost(call), 1e-9);

        // no fee for the second band's modulation: not priced with the first one's
        Map<String, String> cache = sampleCache();
        cache.remove("FEE|501|2");
        call = bill(exit("10/03/2026", "19:59:00", "33445566"), cache);
        // This is the same status a missing CALCULATE entry gives, and no partial cost from the
        // first band is kept.
        assertEquals(-15, call.getStatus().getId());
        assertNull(call.getCost());

        // bands given as 5 (00:05) and 29 (00:29)
        cache = sampleCache();
        cache.put("HOUR_DAY_DETAIL|1", "[{\"id\":1,\"hour\":{\"beginHour\":5,\"endHour\":29},\"modulation\":{\"id\":1},\"btDayWeek\":255},"
                + "{\"id\":2,\"hour\":{\"beginHour\":30,\"endHour\":2359},\"modulation\":{\"id\":2},\"btDayWeek\":255}]");
        // 2359 is 23:59 read as HHMM; a call from 00:10 to 00:11:59 stays in the modulation 1 band
        // and pays 0.45.
        assertEquals(0.45, cost(bill(exit("10/03/2026", "00:10:00", "33445566"), cache)), 1e-9);
    }

    @Test
    void localHolidayIsPricedWithTheHolidayBands() throws IOException {
        Map<String, String> cache = sampleCache();
        // Months count from zero, so 6 is July; the key embeds Date.toString, which depends on the
        // default time zone.
        String holidayKey = "HOLIDAY|" + new GregorianCalendar(2026, 6, 9).getTime();

        // a holiday of the origin's state (locality 2): 0.05 + 0.04 + 15 x 0.008
        cache.put(holidayKey, "{\"id\":1,\"locality\":{\"id\":2}}");
        assertEquals(0.21, cost(bill(exit("09/07/2026", "10:00:00", "33445566"), cache)), 1e-9);

        // a holiday of another locality leaves the Thursday's bands
        cache.put(holidayKey, "{\"id\":1,\"locality\":{\"id\":4}}");
        assertEquals(0.45, cost(bill(exit("09/07/2026", "10:00:00", "33445566"), cache)), 1e-9);

        // and so does it when the origin's parent chain ends in a locality with no parent
        cache.put("PRIMARY_ROUTING|10|R1", cache.get("PRIMARY_ROUTING|10|R1").replace(",\"parent\":{\"id\":1,\"parent\":{\"id\":1}}", ""));
        // The holiday still names locality 4, so a cost of 0.45 shows the shortened chain is
        // walked without error; the sample chain ends at locality 1, which is its own parent.
        assertEquals(0.45, cost(bill(exit("09/07/2026", "10:00:00", "33445566"), cache)), 1e-9);
    }

    @Test
    void entryAndInternalCallsCostNothing() throws IOException {
        Map<String, String> cache = sampleCache();

        // Without an MCDU, incoming and internal calls cost exactly zero, compared with no delta;
        // the routing test prices an incoming call that is found by its MCDU.
        Call entry = bill(ticket("ENTRADA", "10/03/2026", "10:00:00", "1133445566", "", "", "R1", "", "1"), cache);
        assertEquals(1, entry.getStatus().getId());
        assertEquals(0.0, cost(entry));

        Call internal = bill(ticket("INTERNA", "10/03/2026", "10:00:00", "551133445566", "", "", "R1", "", "1"), cache);
        assertEquals(1, internal.getStatus().getId());
        assertEquals(0.0, cost(internal));
    }

    @Test
    void routingGoesMcduThenTrunkThenRouteThenCenter() throws IOException {
        Map<String, String> cache = sampleCache();
        // each list's first resource bills; 301 after it has no contract
        String route = cache.get("PRIMARY_ROUTING|10|R1").replace("}]", "},{\"id\":301}]");
        // Each copy swaps only id 201, so the MCDU list reads 300 then 301 and the trunk list
        // reads 200 then 301.
        cache.put("PRIMARY_ROUTING|10|R1", route);
        cache.put("MCDU|10|7001", route.replace("\"id\":201", "\"id\":300"));
        cache.put("SECONDARY_ROUTING|10|T1", route.replace("\"id\":201", "\"id\":200"));
        // Resources 300 and 200 reuse 201's contracts, so all three price alike and only the
        // resource id shows which lookup won.
        cache.put("RESOURCE_CONTRACT|300", cache.get("RESOURCE_CONTRACT|201"));
        cache.put("RESOURCE_CONTRACT|200", cache.get("RESOURCE_CONTRACT|201"));

        Call call = bill(ticket("SAIDA", "10/03/2026", "10:00:00", "", "33445566", "T1", "R1", "7001", "1"), cache);
        assertEquals(300, call.getResourceBilling().getId());
        assertTrue(call.isUseMcdu());
        assertEquals(0.45, cost(call), 1e-9);

        // Without the MCDU the trunk's list wins; without the trunk as well, route R1's list wins.
        call = bill(ticket("SAIDA", "10/03/2026", "10:00:00", "", "33445566", "T1", "R1", "", "1"), cache);
        assertEquals(200, call.getResourceBilling().getId());
        assertFalse(call.isUseMcdu());
        assertEquals(1, call.getStatus().getId());

        call = bill(exit("10/03/2026", "10:00:00", "33445566"), cache);
        assertEquals(201, call.getResourceBilling().getId());
        assertEquals(1, call.getStatus().getId());

        // With route R9 instead, the call bills through resource 100 at the center level.
        call = bill(ticket("SAIDA", "10/03/2026", "10:00:00", "", "33445566", "", "R9", "", "1"), cache);
        assertEquals(100, call.getResourceBilling().getId());

        // the contract in force is the latest effective one, those with no effective date skipped
        cache.put("RESOURCE_CONTRACT|100", "[{\"beginDate\":\"2020-01-01\",\"contracts\":[{\"id\":60,\"effective\":\"2030-01-01\"},{\"id\":61}]},"
                + "{\"beginDate\":\"2020-01-01\",\"contracts\":[{\"id\":50,\"effective\":\"2020-01-01\"},{\"id\":62},{\"id\":52,\"effective\":\"2021-01-01\"}]}]");
        call = bill(ticket("SAIDA", "10/03/2026", "10:00:00", "", "33445566", "", "R9", "", "1"), cache);
        // Contract 60 takes effect only after the call and 61 and 62 have no effective date, so
        // between 50 and 52 the later effective date wins.
        assertEquals(52, call.getContract().getId());

        // an incoming call found by its MCDU is priced
        call = bill(ticket("ENTRADA", "10/03/2026", "10:00:00", "1133445566", "", "", "", "7001", "1"), cache);
        assertEquals(300, call.getResourceBilling().getId());
        assertEquals(0.45, cost(call), 1e-9);
    }

    @Test
    void anotherCarriersCodeBillsThroughItsDefaultContract() throws IOException {
        Map<String, String> cache = sampleCache();
        // DEFAULT_CONTRACT is keyed by the carrier code; detail 611 and FEE|611|1 give contract 61
        // its modulation 1 fee of 0.20 plus 0.10 connection.
        cache.put("DEFAULT_CONTRACT|21", "[{\"id\":61,\"supplier\":{\"id\":8,\"internalNumber\":\"21\"},\"effective\":\"2020-01-01\"}]");
        cache.put("CONTRACT_BILLING_DETAIL|61", "[{\"id\":611,\"contract\":{\"id\":61},\"contractBilling\":{\"id\":610,\"hasTax\":1},"
                + "\"servicePlan\":{\"id\":1},\"calculateGroup\":{\"id\":1},\"hourGroup\":{\"id\":1}}]");
        cache.put("FEE|611|1", "[{\"id\":5,\"value\":0.20,\"valueConnection\":0.10,\"validity\":\"2020-01-01\"}]");

        // 0 + carrier 21 + area code + number: 0.10 + 0.20 + 15 x 0.04
        Call call = bill(exit("10/03/2026", "10:00:00", "0211133445566"), cache);

        // isCoobilling shows that the carrier's contract 61, not contract 50 from the resource,
        // priced the call.
        assertTrue(call.isCoobilling());
        assertEquals(61, call.getContract().getId());
        assertEquals(611, call.getContractBillingDetail().getId());
        assertEquals(0.9, cost(call), 1e-9);
    }

    @Test
    void costWithoutTaxIsGrossedUpByTheTaxesAlongTheOriginsParents() throws IOException {
        Map<String, String> cache = sampleCache();
        // hasTax 0 triggers the gross-up; origin locality 3 climbs to 2 and then to 1, whose
        // parent is itself.
        cache.put("CONTRACT_BILLING_DETAIL|50", cache.get("CONTRACT_BILLING_DETAIL|50").replace("\"hasTax\":1", "\"hasTax\":0"));
        cache.put("LOCALITY|3", "{\"id\":3,\"parent\":{\"id\":2}}");
        cache.put("LOCALITY|2", "{\"id\":2,\"parent\":{\"id\":1}}");
        cache.put("LOCALITY|1", "{\"id\":1,\"parent\":{\"id\":1}}");
        cache.put("LOCALITY_TAX_VALIDITY|2", "[{\"begin\":\"2020-01-01\",\"value\":25}]");
        cache.put("LOCALITY_TAX_VALIDITY|1", "[{\"begin\":\"2020-01-01\",\"value\":5},"
                + "{\"begin\":\"2019-01-01\",\"end\":\"2019-12-31\",\"value\":10}]");

        // 0.45 x 100 / (100 - 25 - 5); the tax that ended in 2019 is not counted
        Call call = bill(exit("10/03/2026", "10:00:00", "33445566"), cache);

        // The exact quotient, about 0.642857, is compared, since 30 points of tax in force turn
        // 0.45 into 0.45 / 0.70.
        assertEquals(45.0 / 70, cost(call), 1e-9);
    }

    @Test
    void servicePlanOnlyInTheDefaultContractAndInternationalCountryGroup() throws IOException {
        Map<String, String> cache = sampleCache();
        // Prefix 55119 catches 966778899 once 5511 is prepended and marks locality 5 as mobile;
        // copying MATRIX|3 and FEE|501|1 to locality 5 and detail 511 leaves only the chosen
        // detail differing.
        cache.put("PREFIX|55119", "[{\"begin\":\"2020-01-01\",\"locality\":{\"id\":5,\"mobile\":1}}]");
        cache.put("MATRIX|5", cache.get("MATRIX|3"));
        cache.put("FEE|511|1", cache.get("FEE|501|1"));

        // a mobile number: the area group's mobile plan is only among the default contract's details
        Call call = bill(exit("10/03/2026", "10:00:00", "966778899"), cache);
        assertEquals(511, call.getContractBillingDetail().getId());
        assertTrue(call.isUseDefaultContract());
        assertEquals(0.45, cost(call), 1e-9);

        // 00 + carrier 15 + Portugal: the origin's matrix climbs to the country level, COUNTRY_GROUP|500 holds locality 9;
        // 0.05 + 1.20 + 15 x 0.24
        call = bill(exit("10/03/2026", "10:00:00", "0015351213456789"), cache);
        // Detail 502 belongs to neither the default contract nor a carrier's, as the two flags
        // confirm.
        assertEquals(502, call.getContractBillingDetail().getId());
        assertFalse(call.isUseDefaultContract());
        assertFalse(call.isCoobilling());
        assertEquals(4.85, cost(call), 1e-9);

        // an origin at the country level and a destination two levels below its own country
        cache.put("MATRIX|3", cache.get("MATRIX_ID|13"));
        cache.put("MATRIX_ID|19", cache.get("MATRIX|9"));
        cache.put("MATRIX|9", "{\"id\":29,\"numLevel\":5,\"parent\":{\"id\":28}}");
        cache.put("MATRIX_ID|28", "{\"id\":28,\"numLevel\":4,\"parent\":{\"id\":19}}");
        // MATRIX|3 now holds node 13's entry, and locality 9's matrix is node 29 at level 5, under
        // 28 at level 4, under 19, which holds its former entry; detail 502 must still be found.
        assertEquals(502, bill(exit("10/03/2026", "10:00:00", "0015351213456789"), cache).getContractBillingDetail().getId());
    }

    @Test
    void eachMissingPieceGivesItsErrorStatus() throws IOException {
        String line = exit("10/03/2026", "10:00:00", "33445566");
        // Each cause removes one lookup from the sample: the origin matrix, the area group, the
        // hour bands, the contract detail's calculate group, or the calculation units. Map.of
        // iterates in no fixed order, so each case starts from its own copy.
        Map<Integer, Consumer<Map<String, String>>> causes = Map.of(
                -9, c -> c.remove("MATRIX|3"),
                -11, c -> c.remove("AREA_GROUP|14|14"),
                -13, c -> c.remove("HOUR_DAY_DETAIL|1"),
                -14, c -> c.put("CONTRACT_BILLING_DETAIL|50", c.get("CONTRACT_BILLING_DETAIL|50").replace("\"calculateGroup\":{\"id\":1},", "")),
                -15, c -> c.remove("CALCULATE|1"));

        for (Map.Entry<Integer, Consumer<Map<String, String>>> cause : causes.entrySet()) {
            Map<String, String> cache = sampleCache();
            cause.getValue().accept(cache);
            Call call = bill(line, cache);
            assertEquals(cause.getKey(), call.getStatus().getId(), "status " + cause.getKey());
            assertNull(call.getCost());
        }

        // Dialing 9933445566 gives -8 on the untouched sample, so this case changes the line
        // rather than the cache.
        assertEquals(-8, bill(exit("10/03/2026", "10:00:00", "9933445566"), sampleCache()).getStatus().getId());
        // Center 2 in the last field makes billing return null instead of a Call carrying an error
        // status.
        assertNull(bill(line.substring(0, line.length() - 1) + "2", sampleCache()));
    }
}
