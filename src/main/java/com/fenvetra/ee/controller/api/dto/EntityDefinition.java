package com.fenvetra.ee.controller.api.dto;

/**
 * Names a controller entity (an application, tier, node, ...) by its id and type.
 */
public class EntityDefinition implements SingularitySerializable {
    private static final long serialVersionUID = 1L;

    private long entityId;
    private String entityType;

    public long getEntityId() {
        return entityId;
    }

    public void setEntityId(long entityId) {
        this.entityId = entityId;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }
}
