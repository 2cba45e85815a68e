/*
 * Reads a JSON object into a string map, then bills each line of a text file through
 * BillingServiceImpl.billing with that map, and prints the flow type, number, status id and cost
 * of each returned Call.
 */
import br.com.melrodex.papaleguas.billing.billingcore.message.dto.TicketDomain;
import br.com.melrodex.papaleguas.billing.billingcore.model.Call;
import br.com.melrodex.papaleguas.billing.billingcore.service.BillingServiceImpl;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

// Bills each ticket line of a file against a cache file: java BillTickets.java cache.json tickets.txt
public class BillTickets {

    public static void main(String[] args) throws Exception {
        Map<String, String> cache = new HashMap<>();
        // Values are stored as JsonNode.toString(), so JSON text such as a quoted string keeps its
        // quotes.
        new ObjectMapper().readTree(new File(args[0])).properties()
                .forEach(e -> cache.put(e.getKey(), e.getValue().toString()));

        for (String line : Files.readAllLines(Path.of(args[1]))) {
            Call call = new BillingServiceImpl().billing(TicketDomain.of(line), cache, null);
            if (call == null) {
                System.out.println(line + " -> center not in cache");
                continue;
            }
            // Cost prints with five decimals, e.g. 0.1 as 0.10000, or "-" when null.
            System.out.printf("%s %s -> status %d cost %s%n", call.getFlow().getType().description(), call.getCallNumber(),
                    call.getStatus().getId(), call.getCost() == null ? "-" : String.format("%.5f", call.getCost()));
        }
    }
}
