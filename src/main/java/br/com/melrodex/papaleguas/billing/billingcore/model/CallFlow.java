/*
 * Serializable Lombok bean holding a call flow's integer id. Its derived getter scans every
 * CallFlowType constant to find the one whose value equals that id.
 */
package br.com.melrodex.papaleguas.billing.billingcore.model;

import br.com.melrodex.papaleguas.billing.billingcore.type.CallFlowType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class CallFlow implements Serializable {

    private int id;

    // The flow's type is the CallFlowType whose value is this id.
    public CallFlowType getType() {
        for (CallFlowType callFlowType : CallFlowType.values()) {
            if (callFlowType.value() == id) {
                return callFlowType;
            }
        }
        // An id that no constant carries yields null, not an exception.
        return null;
    }
}
