package com.fenvetra.ee.controller.api.dto;

import java.io.Serializable;

/**
 * Marker of the data objects exchanged with the controller.
 */
public interface SingularitySerializable extends Serializable {
}
