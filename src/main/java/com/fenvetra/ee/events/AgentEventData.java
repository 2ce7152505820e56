/*
 * Holds the data of one agent event: time, severity, type, summary, detail map, error ids,
 * correlation map and further descriptive fields, tagged for proto serialization, while
 * eventProperties is excluded by ProtoSkip. The three collection fields start null and are created
 * on first add. Their getters return an empty collection from CollectionUtils instead of null, and
 * equals relies on this so that an unset collection and an empty one compare alike. One
 * constructor formats an EventMessage into the summary through ErrorIdResolverBase and then hands
 * off to the plain summary constructor. equals and hashCode cover only timestamp, severity, type,
 * details, summary, error ids and correlations.
 */
package com.fenvetra.ee.events;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.EventCorrelationType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.EntityDefinition;
import com.fenvetra.ee.controller.api.dto.ProtoMessage;
import com.fenvetra.ee.controller.api.dto.ProtoSkip;
import com.fenvetra.ee.controller.api.dto.ProtoTag;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.util.LongHasher;
import com.fenvetra.ee.util.ObjectHasher;
import com.fenvetra.ee.util.collections.CollectionUtils;
import com.fenvetra.ee.util.collections.ObjectEquality;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serializable data of an agent event.
 */
@ProtoMessage
public class AgentEventData
    implements SingularitySerializable
{
    @ProtoSkip
    private static final long serialVersionUID = 1L;

    /**
     * Proto tag numbers here run from 2 to 14 and each is used once. Declaration order does not
     * follow them: severity is declared second but carries 13.
     */
    @ProtoTag(2)
    private long timestamp;

    @ProtoTag(13)
    private NotificationSeverity notificationSeverity;

    @ProtoTag(3)
    private EventType type;

    @ProtoTag(4)
    private String summary;

    /**
     * Created lazily by the add methods. Null means no detail was ever added.
     */
    @ProtoTag(5)
    private Map<String,String> eventDetails = null;

    /**
     * Created lazily by addErrorID. Null means no id was ever added.
     */
    @ProtoTag(6)
    private Set<Long> errorIDs = null;

    /**
     * Created lazily by addCorrelationID unless set directly.
     */
    @ProtoTag(7)
    private Map<String,EventCorrelationType> correlationMap = null;

    @ProtoTag(8)
    private boolean archived;

    @ProtoTag(9)
    private long endTime;

    @ProtoTag(10)
    private String guid;

    @ProtoTag(11)
    private String subType;

    @ProtoTag(12)
    private EntityDefinition triggeredEntity;

    @ProtoTag(14)
    private List<EntityDefinition> triggeredEntities;

    /**
     * Left out of proto output, equals and hashCode, but printed by toString.
     */
    @ProtoSkip
    private Map<String, Object> eventProperties = null;

    public AgentEventData()
    { }

    /**
     * Builds the summary from the given event message.
     */
    public AgentEventData(long timestamp, NotificationSeverity notificationSeverity, EventType type,
                             Map<String, String> eventDetails, EventMessage eventMessage )
    {
        // The message is formatted before the delegated constructor runs, so the resolver
        // singleton must be usable at that point. Any exception from formatting propagates out of
        // this constructor.
        this(timestamp, notificationSeverity, type, eventDetails,
        		(ErrorIdResolverBase.getInstance().formatMessage(eventMessage)) );
    }

    public AgentEventData(long timestamp, NotificationSeverity notificationSeverity, EventType type,
                             Map<String, String> eventDetails, String summary)
    {
        this();

        this.timestamp = timestamp;
        this.notificationSeverity = notificationSeverity;
        this.type = type;
        // Copies the caller's map instead of keeping it. A null map leaves eventDetails null.
        this.addEventDetails(eventDetails);
        this.summary = summary;
    }

    public AgentEventData(long timestamp, NotificationSeverity notificationSeverity, EventType type,
            				Map<String, String> eventDetails, String summary, long errorId)
    {
        this();

        this.timestamp = timestamp;
        this.notificationSeverity = notificationSeverity;
        this.type = type;
        this.addEventDetails(eventDetails);
        this.summary = summary;
        // The single id goes into a fresh one-slot set, since no ids exist yet.
        this.addErrorID(errorId);
    }
    
    public boolean isArchived()
    {
        return this.archived;
    }

    public void setArchived(boolean archived)
    {
        this.archived = archived;
    }

    public void addErrorID( long id )
    {
        if ( this.errorIDs == null )
        {
            // Initial capacity 1 with load factor 1.0 lets the first id be stored without a
            // resize. A second id grows the set.
            this.errorIDs = new HashSet<Long>(1, (float)1.0);
        }
        this.errorIDs.add( id );
    }
    
    /**
     * Copies the given ids on first use and merges them otherwise, and duplicates collapse as in
     * any set. A null argument throws NullPointerException from the HashSet constructor or from
     * addAll.
     */
    public void addErrorID( Set<Long> ids )
    {
        if ( this.errorIDs == null )
        {
            this.errorIDs = new HashSet<Long>( ids );
        }
        else
        {
            this.errorIDs.addAll( ids );
        }
    }

    public Set<Long> getErrorIDs()
    {
        // Returns the live set when present, so changes made by the caller alter this event. When
        // the field is unset, the empty set is not stored, so adding to it attaches no ids here.
        return this.errorIDs == null ? CollectionUtils.<Long>emptySet() : this.errorIDs;
    }

    public void setErrorIDs( Set<Long> ids )
    {
        // Stores the reference without copying. Passing null returns the field to its unset state,
        // which getErrorIDs reports as empty.
        this.errorIDs = ids;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public NotificationSeverity getNotificationSeverity()
    {
        return notificationSeverity;
    }

    public void setNotificationSeverity(NotificationSeverity notificationSeverity)
    {
        this.notificationSeverity = notificationSeverity;
    }

    public EventType getType()
    {
        return type;
    }

    public void setType(EventType type)
    {
        this.type = type;
    }

    public Map<String, String> getEventDetails()
    {
        return this.eventDetails == null ? CollectionUtils.<String,String>emptyMap() : this.eventDetails;
    }

    /**
     * Merges rather than replaces: keys already present are overwritten and other existing keys
     * stay. A null argument is ignored.
     */
    public void setEventDetails(Map<String, String> eventDetails)
    {
        if ( eventDetails != null )
        {
            if ( this.eventDetails == null )
            {
                this.eventDetails = new HashMap<String, String>( eventDetails );
            }
            else
            {
                this.eventDetails.putAll( eventDetails );
            }
        }
    }

    public void addEventDetail( String key, String val )
    {
        if ( this.eventDetails == null )
        {
            // One-slot map, as in addErrorID. A second key triggers a resize.
            this.eventDetails = new HashMap<String, String>(1, (float)1.0);
        }
        this.eventDetails.put( key, val );
    }
    
    /**
     * Same merge as setEventDetails. This is the one the constructors call.
     */
    public void addEventDetails(Map<String, String> eventDetails)
    {
        if ( eventDetails != null )
        {
            if ( this.eventDetails == null )
            {
                this.eventDetails = new HashMap<String, String>( eventDetails );
            }
            else
            {
                this.eventDetails.putAll( eventDetails );
            }
        }
    }

    public String getSummary()
    {
        return summary;
    }

    public void setSummary( String summary )
    {
        this.summary = summary;
    }

    public Map<String, EventCorrelationType> getCorrelationMap()
    {
        return this.correlationMap == null ? CollectionUtils.<String, EventCorrelationType>emptyMap() : this.correlationMap;
    }

    public void setCorrelationMap( Map<String, EventCorrelationType> correlationMap )
    {
        this.correlationMap = correlationMap;
    }
    
    public void addCorrelationID( String key, EventCorrelationType rootCause )
    {
        if ( this.correlationMap == null )
        {
            this.correlationMap = new HashMap<String, EventCorrelationType>( 1, (float)1.0 );
        }

        // A repeated key replaces its earlier correlation type.
        this.correlationMap.put( key, rootCause );
    }
    
    @Override
    public int hashCode()
    {
        // With seed 17 and multiplier 37, the first step gives 37 * 17 + hash(timestamp) = 629 +
        // hash(timestamp). Each later field multiplies the running value by 37 again, so the order
        // of the steps changes the result.
        final int PRIME = 37;
        int result = 17;
        result = PRIME * result + LongHasher.hash( this.timestamp );

        // A null severity, type or summary skips its step entirely rather than mixing in zero, so
        // the number of multiplications depends on which of these fields are set.
        if ( this.notificationSeverity != null )
        {
            result = PRIME * result + ObjectHasher.hash( this.notificationSeverity );
        }

        if ( this.type != null )
        {
            result = PRIME * result + ObjectHasher.hash( this.type );
        }

        result = PRIME * result + CollectionUtils.mapHashCode( this.eventDetails );

        if ( this.summary != null )
        {
            result = PRIME * result + this.summary.hashCode();
        }

        result = PRIME * result + CollectionUtils.collectionHashCode( this.errorIDs );
        
        result = PRIME * result + CollectionUtils.mapHashCode( this.correlationMap );

        return result;
    }
    
    @Override
    public boolean equals( Object o )
    {
        // instanceof also rejects null, and an instance of a subclass can compare equal to this
        // type.
        if ( !( o instanceof AgentEventData ) ) return false;
        
        AgentEventData d = (AgentEventData) o;

        if ( this.getTimestamp() != d.getTimestamp() )
        {
            return false;
        }

        // Severity and type are compared by reference with !=, so only the identical instance
        // matches.
        if ( this.getNotificationSeverity() != d.getNotificationSeverity() )
        {
            return false;
        }

        if ( this.getType() != d.getType() )
        {
            return false;
        }
        
        // The getters are used here so that a null collection field and an empty one compare equal
        // through the substituted empty collections.
        if ( !ObjectEquality.areEqual( this.getEventDetails(), d.getEventDetails() ) )
        {
            return false;
        }
        
        if ( !ObjectEquality.areEqual( this.getSummary(), d.getSummary() ) )
        {
            return false;
        }

        Set<Long> errorIDs = this.getErrorIDs();
        Set<Long> ids = d.getErrorIDs();
        
        if ( !ObjectEquality.areEqual( errorIDs, ids ) )
        {
            return false;
        }
        
        Map<String, EventCorrelationType> m1 = this.getCorrelationMap();
        Map<String, EventCorrelationType> m2 = d.getCorrelationMap();
        
        if ( !ObjectEquality.areEqual( m1, m2 ) )
        {
            return false;
        }

        return true;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public EntityDefinition getTriggeredEntity() {
        return triggeredEntity;
    }

    public void setTriggeredEntity(EntityDefinition triggeredEntity) {
        this.triggeredEntity = triggeredEntity;
    }
    
    public List<EntityDefinition> getTriggeredEntities()
    {
        // Unlike the other collection getters, this one returns null when nothing was set.
        return this.triggeredEntities;
    }
    
    public void setTriggeredEntities( List<EntityDefinition> triggeredEntities )
    {
        this.triggeredEntities = triggeredEntities;
    }
    
    public Map<String, Object> getEventProperties() {
        return eventProperties;
    }

    public void setEventProperties(Map<String, Object> eventProperties) {
        this.eventProperties = eventProperties;
    }

    @Override
    public String toString()
    {
        // The flag is read once, before the text is built.
        int mode = AgentFlags.modeFlag;
        StringBuilder stringBuilder = new StringBuilder();
        // Lines come out in the order type, timestamp, summary, severity, details, error ids,
        // correlations, properties. Each line ends in a newline and takes its label from strings
        // by index.
        stringBuilder.append( strings[ 1 ] ).append( "" ).append(getType()).append( "" ).append( "\n" );
        stringBuilder.append( strings[ 3 ] ).append( "" ).append(getTimestamp()).append( "" ).append( "\n" );
        stringBuilder.append( strings[ 7 ] ).append( "" ).append(getSummary()).append( "" ).append( "\n" );
        stringBuilder.append( strings[ 5 ] ).append( "" ).append(getNotificationSeverity()).append( "" ).append( "\n" );
        stringBuilder.append( strings[ 6 ] ).append( "" ).append(CollectionUtils.mapToString(getEventDetails())).append( "" ).append( "\n" );
        stringBuilder.append( strings[ 0 ] ).append( "" ).append(CollectionUtils.collectionToString(getErrorIDs())).append( "" ).append( "\n" );
        stringBuilder.append( strings[ 2 ] ).append( "" ).append(CollectionUtils.mapToString(getCorrelationMap())).append( "" ).append( "\n" );
        stringBuilder.append( strings[ 4 ] ).append( "" ).append(CollectionUtils.mapToString(getEventProperties())).append( "" ).append( "\n" );
        String result = stringBuilder.toString();
        // When modeFlag is non-zero, each call flips the shared static AgentFlags.toggleFlag, so
        // toString has a side effect. Two calls in a row, with nothing else touching the flag,
        // leave it as it was.
        if ( mode != 0 )
        {
            AgentFlags.toggleFlag = !AgentFlags.toggleFlag;
        }
        return result;
    }

    /**
     * Eight labels, filled once at class initialisation before any toString can run.
     */
    private static final String[] strings = new String[8];
    static
    {
        // Each label is built by XORing every character in place with a key that cycles through
        // five values by index modulo 5, then interning the result. This key differs from the one
        // used in TransientBTURLDataItem.
        char[] chars = "".toCharArray();
        char[] chars2 = chars;
        for (int i = 0, len = chars2.length; i < len; i++) {
            chars2[i] ^= i % 5 == 0 ? 17 : (i % 5 == 1 ? 40 : (i % 5 == 2 ? 38 : (i % 5 == 3 ? 89 : 59)));
        }
        strings[ 0 ] = new String(chars2).intern();
        chars = "".toCharArray();
        chars2 = chars;
        for (int i = 0, len = chars2.length; i < len; i++) {
            chars2[i] ^= i % 5 == 0 ? 17 : (i % 5 == 1 ? 40 : (i % 5 == 2 ? 38 : (i % 5 == 3 ? 89 : 59)));
        }
        strings[ 1 ] = new String(chars2).intern();
        chars = "".toCharArray();
        chars2 = chars;
        for (int i = 0, len = chars2.length; i < len; i++) {
            chars2[i] ^= i % 5 == 0 ? 17 : (i % 5 == 1 ? 40 : (i % 5 == 2 ? 38 : (i % 5 == 3 ? 89 : 59)));
        }
        strings[ 2 ] = new String(chars2).intern();
        chars = "".toCharArray();
        chars2 = chars;
        for (int i = 0, len = chars2.length; i < len; i++) {
            chars2[i] ^= i % 5 == 0 ? 17 : (i % 5 == 1 ? 40 : (i % 5 == 2 ? 38 : (i % 5 == 3 ? 89 : 59)));
        }
        strings[ 3 ] = new String(chars2).intern();
        chars = "".toCharArray();
        chars2 = chars;
        for (int i = 0, len = chars2.length; i < len; i++) {
            chars2[i] ^= i % 5 == 0 ? 17 : (i % 5 == 1 ? 40 : (i % 5 == 2 ? 38 : (i % 5 == 3 ? 89 : 59)));
        }
        strings[ 4 ] = new String(chars2).intern();
        chars = "".toCharArray();
        chars2 = chars;
        for (int i = 0, len = chars2.length; i < len; i++) {
            chars2[i] ^= i % 5 == 0 ? 17 : (i % 5 == 1 ? 40 : (i % 5 == 2 ? 38 : (i % 5 == 3 ? 89 : 59)));
        }
        strings[ 5 ] = new String(chars2).intern();
        chars = "".toCharArray();
        chars2 = chars;
        for (int i = 0, len = chars2.length; i < len; i++) {
            chars2[i] ^= i % 5 == 0 ? 17 : (i % 5 == 1 ? 40 : (i % 5 == 2 ? 38 : (i % 5 == 3 ? 89 : 59)));
        }
        strings[ 6 ] = new String(chars2).intern();
        chars = "".toCharArray();
        chars2 = chars;
        for (int i = 0, len = chars2.length; i < len; i++) {
            chars2[i] ^= i % 5 == 0 ? 17 : (i % 5 == 1 ? 40 : (i % 5 == 2 ? 38 : (i % 5 == 3 ? 89 : 59)));
        }
        strings[ 7 ] = new String(chars2).intern();
    }
}
