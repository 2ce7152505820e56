package com.fenvetra.ee.agent.util.reflect;

/** Status sink of a path evaluation: successful until a step fails, with the failure's message. */
public class EvaluationStatus {

    private boolean successful = true;

    private String message;

    public boolean isSuccessful() {
        return successful;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
