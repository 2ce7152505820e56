package com.fenvetra.ee.controller.api.dto;

import java.io.Serializable;

/**
 * Base of the data objects the controller stores: the id the store gives them.
 */
public abstract class APersistentObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;

    public long getId() {
        return id;
    }
}
