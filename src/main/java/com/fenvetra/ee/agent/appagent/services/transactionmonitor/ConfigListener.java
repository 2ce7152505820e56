package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.Set;

/** Told the values of a binding name when the {@link BindingConfigStore} loads or receives them. */
public interface ConfigListener {

    void update(String name, Set<String> values);
}
