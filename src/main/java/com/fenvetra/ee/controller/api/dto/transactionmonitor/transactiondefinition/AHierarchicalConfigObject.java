package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.APersistentObject;
import com.fenvetra.ee.controller.api.dto.EntityDefinition;
import com.fenvetra.ee.controller.api.dto.HierarchicalConfigKey;
import com.fenvetra.ee.controller.api.dto.ProtoMessage;
import com.fenvetra.ee.controller.api.dto.ProtoSkip;
import com.fenvetra.ee.controller.api.dto.ProtoTag;

@ProtoMessage(protoFile = "TransactionMonitor.proto")
public abstract class AHierarchicalConfigObject extends APersistentObject {
    @ProtoSkip
    private static final long serialVersionUID = 1L;

    @ProtoTag(2)
    private EntityDefinition attachedEntity;

    public AgentType getAgentType() {
        return agentType;
    }

    @ProtoTag(3)
    private AgentType agentType;


    public AHierarchicalConfigObject() {
    }

    public EntityDefinition getAttachedEntity() {
        return attachedEntity;
    }

    public void setAttachedEntity(EntityDefinition attachedEntity) {
        this.attachedEntity = attachedEntity;
    }

    public void setAgentType(AgentType agentType) {
        this.agentType = agentType;
    }

    public HierarchicalConfigKey getHierarchicalConfigKey() {
        HierarchicalConfigKey key = new HierarchicalConfigKey();
        key.setAgentType(agentType);
        key.setAttachedEntity(attachedEntity);
        return key;
    }

    public void setHierarchicalConfigKey(HierarchicalConfigKey key) {
        if (key.getAttachedEntity() != null) {
            EntityDefinition entityDefinition = new EntityDefinition();
            entityDefinition.setEntityId(key.getAttachedEntity().getEntityId());
            entityDefinition.setEntityType(key.getAttachedEntity().getEntityType());
            setAttachedEntity(entityDefinition);
        }
        setAgentType(key.getAgentType());
    }

    public void deepCopy(AHierarchicalConfigObject copy) {
        copy.setHierarchicalConfigKey(getHierarchicalConfigKey());
    }
    private static final String toStringFormat;

    // Decodes the XOR-masked format string used by toString().
    static {
        char[] stringArray = "".toCharArray();
        int numChars = stringArray.length;
        for (int k = 0; numChars > k; k++) {
            stringArray[k] ^= "Vuma\u0003".toCharArray()[k % "Vuma\u0003".toCharArray().length];

        }

        toStringFormat = new String(stringArray).intern();
    }

    @Override
    public String toString() {
        return String.format(toStringFormat, super.toString(), attachedEntity, agentType);
    }

}
