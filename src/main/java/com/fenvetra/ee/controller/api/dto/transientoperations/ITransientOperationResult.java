package com.fenvetra.ee.controller.api.dto.transientoperations;

import java.io.Serializable;

/**
 * The answer to a transient (one-off) controller request, tagged with the session and operation it answers.
 */
public interface ITransientOperationResult extends Serializable {

    void setTransientSessionOpId(String sessionOpId);

    void setTransientSessionId(String sessionId);
}
