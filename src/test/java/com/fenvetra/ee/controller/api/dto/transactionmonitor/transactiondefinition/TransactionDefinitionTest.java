package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.EntityDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ActivityMatchConditions;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ActivityRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.asp.ASPDotNetNamingScheme;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.jms.DotNetJMSNamingScheme;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.jms.DotNetJMSNamingSchemeType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.poco.POCONamingScheme;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.poco.POCONamingSchemeType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.remoting.DotNetRemotingNamingScheme;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.remoting.DotNetRemotingNamingSchemeType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.PojoMatchTypes;
import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TransactionDefinitionTest {

    @Test
    void defaultThresholds() {
        BTRequestThresholds thresholds = BTRequestThresholds.getDefaultThresholds();
        assertEquals(3.0f, thresholds.getStartingNodeSlowThreshold().getStandardDeviationThreshold());
        assertEquals(4.0f, thresholds.getStartingNodeExtremelySlowThreshold().getStandardDeviationThreshold());
        // continuing segments and exit calls share the starting node's slow threshold
        assertSame(thresholds.getStartingNodeSlowThreshold(), thresholds.getContinuingSegmentSlowThreshold());
        assertSame(thresholds.getStartingNodeSlowThreshold(), thresholds.getExitCallSlowThreshold());
        assertNotNull(thresholds.getStallConfig());
        assertNotNull(thresholds.getPercentileConfig());
        // blank labels: the figures run together
        assertTrue(thresholds.toString().startsWith("3.004.003.00"));
        assertEquals("null null", new BTRequestThresholds().toString());
    }

    @Test
    void configObjectCopies() {
        BackendDiscoveryCondition condition = new BackendDiscoveryCondition("db", new StringMatch(StringMatchType.EQUALS, "x"));
        BackendDiscoveryCondition copy = new BackendDiscoveryCondition();
        condition.deepCopy(copy);
        assertEquals(condition.getMatch(), copy.getMatch());
        assertNotSame(condition.getMatch(), copy.getMatch());
        condition.setMatch(null);
        condition.deepCopy(copy);
        assertNull(copy.getMatch());
        assertEquals("dbnull", condition.toString());

        ActivityMatchConditions conditions = new ActivityMatchConditions();
        int empty = conditions.hashCode();
        conditions.setRules(new ActivityRule[]{new ActivityRule()});
        assertNotEquals(empty, conditions.hashCode());

        AHierarchicalConfigObject source = new AHierarchicalConfigObject() { };
        EntityDefinition entity = new EntityDefinition();
        entity.setEntityId(7L);
        source.setAttachedEntity(entity);
        AHierarchicalConfigObject target = new AHierarchicalConfigObject() { };
        source.deepCopy(target);
        assertEquals(7L, target.getAttachedEntity().getEntityId());
        assertNotSame(entity, target.getAttachedEntity());
        assertEquals("", target.toString()); // the format is blank
    }

    @Test
    void namingSchemeLookups() {
        // every scheme's name is blank: the blank is the only name typeForName knows
        assertEquals("", DotNetJMSNamingScheme.getSchemeName("DESTINATION_NAME"));
        assertEquals(DotNetJMSNamingSchemeType.DESTINATION_NAME, DotNetJMSNamingScheme.typeForName(""));
        assertEquals(0, DotNetJMSNamingScheme.getAliases(DotNetJMSNamingSchemeType.DESTINATION_NAME).length);
        assertThrows(IllegalArgumentException.class, () -> DotNetJMSNamingScheme.typeForName("Destination"));
        assertEquals(POCONamingSchemeType.SIMPLE_CLASS_NAME_AND_METHOD_NAME, POCONamingScheme.typeForName(""));
        assertEquals("", POCONamingScheme.getSchemeName("SIMPLE_CLASS_NAME_AND_METHOD_NAME"));
        assertEquals(DotNetRemotingNamingSchemeType.SIMPLE_CLASS_NAME_AND_METHOD_NAME, DotNetRemotingNamingScheme.typeForName(""));
        assertThrows(IllegalArgumentException.class, () -> DotNetRemotingNamingScheme.getSchemeName("URI"));
        // URI and ControllerAction are both named "": either may come back
        assertNotNull(ASPDotNetNamingScheme.typeForName(""));
        assertEquals("", ASPDotNetNamingScheme.getSchemeName("ControllerAction"));
    }

    @Test
    void stringMatching() {
        assertFalse(StringMatch.ALWAYS_MATCH.matchString(null));
        assertFalse(new StringMatch(StringMatchType.CONTAINS, null).matchString("a"));
        assertTrue(StringMatch.ALWAYS_MATCH.matchString(""));

        Set<StringMatch> set = new HashSet<>();
        set.add(new StringMatch(StringMatchType.STARTSWITH, ""));
        set.add(StringMatch.ALWAYS_MATCH.deepCopy());
        set.add(new StringMatch(StringMatchType.EQUALS, ""));
        assertEquals(2, set.size());

        assertEquals(POJOMatchType.HAS_CLASS_ANNOTATION, PojoMatchTypes.fromString("HAS_CLASS_ANNOTATION"));
        assertThrows(IllegalArgumentException.class, () -> PojoMatchTypes.fromString(""));
    }
}
