package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * A condition on the data of a method invocation, as the controller sends it in activity match conditions.
 */
public class MethodInvocationDataMatchCondition implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
}
