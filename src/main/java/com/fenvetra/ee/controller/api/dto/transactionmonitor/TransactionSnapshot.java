/*
 * Holds one captured transaction snapshot as a mutable bean. It stores identifiers for the
 * snapshot, session, node, component and business transaction, along with timing, error state, the
 * exit calls made during the transaction and a nested TransactionSnapshotData payload. validate()
 * rejects negative timing or exit-call counters by throwing IllegalArgumentException, and the
 * message carries this snapshot's toString() text. toString() builds a multi-line summary from the
 * same fields, with one extra line per exit call. Transaction properties can be set as a
 * NameValuePair array or parsed from a flat string, and the message fragments come from the static
 * decodedStrings table filled at class load.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.APersistentObject;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.util.collections.CollectionUtils;
import com.fenvetra.ee.util.string.StringPatterns;

import java.util.ArrayList;
import java.util.List;

public class TransactionSnapshot extends APersistentObject implements SingularitySerializable
{
   /**
    * Thirteen message fragments, filled once by the static initializer; validate reads indexes 9
    * to 12 and toString reads indexes 0 to 8.
    */
   private final static String[] decodedStrings;

     private static final long serialVersionUID = 1L;
     private String snapshotGuid;
     private String sessionGuid;
     private long applicationNodeId;
     private long applicationComponentId;
     private long businessTransactionId;
     private long startTime;
     /**
      * Stored as int milliseconds; validate throws when this is negative.
      */
     private int timeTakenInMilliSecs;
     private boolean firstInChain;
     private String callChain;
     private boolean errorOccured;
     private String errorDetail;
     /**
      * Null until set; setTransactionPropertiesFromString stores a zero-length array for blank
      * input instead of null.
      */
     private NameValuePair[] transactionProperties;
     private String snapshotExitSequence;
     /**
      * May be null, in which case validate checks no exit calls and toString adds no exit-call
      * lines.
      */
     private SnapshotExitCall[] snapshotExitCalls;
     private TransactionSnapshotData data;
     private String reason;
     private String policy;
     private int localID;
     private boolean exitCallsDataTruncated;
     private String exitCallsDataTruncationMessage;
     private boolean delayedSnapshot;
     /**
      * validate throws when this is negative, checked after timeTakenInMilliSecs.
      */
     private int offsetFromStart;

     /**
      * Checks run in a fixed order: total time, offset, then each exit call's time and error
      * count. The first negative value throws, so later fields are not inspected. Example:
      * timeTakenInMilliSecs = -1 throws with decodedStrings[12] followed by this snapshot's
      * toString(). Returns true whenever nothing throws.
      */
     public boolean validate()
     {
       int exitFlag = AgentFlags.exitFlag;if (this.timeTakenInMilliSecs < 0)
       {
         throw new IllegalArgumentException(decodedStrings[12] + this);
       }

       if (this.offsetFromStart < 0)
       {
         throw new IllegalArgumentException(decodedStrings[11] + this);
       }

       // A null array passes; elements inside a non-null array are dereferenced, so they must be
       // non-null.
       if (this.snapshotExitCalls != null) for (SnapshotExitCall element : this.snapshotExitCalls)
       {
         if (element.getTimeTakenInMillis() < 0)
         {
           throw new IllegalArgumentException(decodedStrings[10] + this);
         }

         if (element.getErrorCount() < 0)
         {
           throw new IllegalArgumentException(decodedStrings[9] + this);
         }if (exitFlag != 0) break;
       }

       return true;
     }

     @Override
     public String toString()
     {
       // The capacity of 100 is only a starting size; the builder grows as the header and
       // exit-call lines are appended.
       int exitFlag = AgentFlags.exitFlag;StringBuilder builder = new StringBuilder(100);
       // Each value is preceded by its fragment from decodedStrings; getId() comes from
       // APersistentObject, and the data object is joined by string concatenation, so a null data
       // field appears as "null".
       builder.append(decodedStrings[6]).append(getId()).append(decodedStrings[8]).append(this.snapshotGuid)
         .append(decodedStrings[3]).append(this.businessTransactionId)
         .append(decodedStrings[7]).append(this.applicationComponentId)
         .append(decodedStrings[2]).append(this.applicationNodeId)
         .append(decodedStrings[1]).append(this.timeTakenInMilliSecs)
         .append(decodedStrings[5]).append(this.callChain)
         .append(decodedStrings[4]).append(this.snapshotExitSequence)
         .append(decodedStrings[0] + this.data);

       // Each exit call is appended on its own new line using SnapshotExitCall.toString, after the
       // header.
       if (this.snapshotExitCalls != null)
       {
         for (SnapshotExitCall c : this.snapshotExitCalls)
         {
           builder.append("\n").append(c);

           if (exitFlag != 0) break;
         }
       }
       return builder.toString();
     }

     public String getReason()
     {
       return this.reason;
     }

     public boolean isExitCallsDataTruncated()
     {
       return this.exitCallsDataTruncated;
     }

     public void setExitCallsDataTruncated(boolean exitCallsDataTruncated)
     {
       this.exitCallsDataTruncated = exitCallsDataTruncated;
     }

     public String getExitCallsDataTruncationMessage()
     {
       return this.exitCallsDataTruncationMessage;
     }

     public void setExitCallsDataTruncationMessage(String exitCallsDataTruncationMessage)
     {
       this.exitCallsDataTruncationMessage = exitCallsDataTruncationMessage;
     }

     public void setReason(String reason)
     {
       this.reason = reason;
     }

     public boolean isFirstInChain()
     {
       return this.firstInChain;
     }

     public void setFirstInChain(boolean firstInChain)
     {
       this.firstInChain = firstInChain;
     }

     public String getSnapshotGuid()
     {
       return this.snapshotGuid;
     }

     public void setSnapshotGuid(String snapshotGuid)
     {
       this.snapshotGuid = snapshotGuid;
     }

     public String getSessionGuid()
     {
       return this.sessionGuid;
     }

     public void setSessionGuid(String sessionGuid)
     {
       this.sessionGuid = sessionGuid;
     }

     public long getApplicationNodeId()
     {
       return this.applicationNodeId;
     }

     public void setApplicationNodeId(long applicationNodeId)
     {
       this.applicationNodeId = applicationNodeId;
     }

     public long getBusinessTransactionId()
     {
       return this.businessTransactionId;
     }

     public void setBusinessTransactionId(long businessTransactionId)
     {
       this.businessTransactionId = businessTransactionId;
     }

     public long getStartTime()
     {
       return this.startTime;
     }

     public void setStartTime(long startTime)
     {
       this.startTime = startTime;
     }

     public int getTimeTakenInMilliSecs()
     {
       return this.timeTakenInMilliSecs;
     }

     public void setTimeTakenInMilliSecs(int timeTakenInMilliSecs)
     {
       this.timeTakenInMilliSecs = timeTakenInMilliSecs;
     }

     public TransactionSnapshotData getData()
     {
       return this.data;
     }

     public void setData(TransactionSnapshotData data)
     {
       this.data = data;
     }

     public String getCallChain()
     {
       return this.callChain;
     }

     public void setCallChain(String callChain)
     {
       this.callChain = callChain;
     }

     public String getSnapshotExitSequence()
     {
       return this.snapshotExitSequence;
     }

     public void setSnapshotExitSequence(String snapshotExitSequence)
     {
       this.snapshotExitSequence = snapshotExitSequence;
     }

     public boolean isErrorOccured()
     {
       return this.errorOccured;
     }

     public void setErrorOccured(boolean errorOccured)
     {
       this.errorOccured = errorOccured;
     }

     public String getErrorDetail()
     {
       return this.errorDetail;
     }

     public void setErrorDetail(String errorDetail)
     {
       this.errorDetail = errorDetail;
     }

     public SnapshotExitCall[] getSnapshotExitCalls()
     {
       return this.snapshotExitCalls;
     }

     /**
      * Keeps the caller's array reference itself, so later changes to that array are seen by
      * validate and toString.
      */
     public void setSnapshotExitCalls(SnapshotExitCall[] snapshotExitCalls)
     {
       this.snapshotExitCalls = snapshotExitCalls;
     }

     public long getApplicationComponentId()
     {
       return this.applicationComponentId;
     }

     public void setApplicationComponentId(long applicationComponentId)
     {
       this.applicationComponentId = applicationComponentId;
     }

     /**
      * Builds the flat form by repeated String concatenation, appending name then value for each
      * pair in array order; with a null array nothing is appended.
      */
     public String getTransactionPropertiesAsString()
     {
       int exitFlag = AgentFlags.exitFlag;String txnPropsStr = "";

       if (getTransactionProperties() != null)
       {
         for (NameValuePair transactionProperty : getTransactionProperties())
         {
           txnPropsStr = txnPropsStr + transactionProperty.getName() + "" + transactionProperty.getValue() + "";

           if (exitFlag != 0)
             break;
         }
       }
       return txnPropsStr;
     }

     /**
      * Null or whitespace-only input stores a zero-length array and returns before any splitting,
      * so blank input never leaves the previous properties in place.
      */
     public void setTransactionPropertiesFromString(String transactionPropertiesAsString)
     {
       int exitFlag = AgentFlags.exitFlag;if ((transactionPropertiesAsString == null) || (transactionPropertiesAsString.trim().length() == 0))
       {
         setTransactionProperties(new NameValuePair[0]);
         return;
       }

       List txnProps = new ArrayList();
       // Splits the whole input into one string per property, then each property is split again
       // into name and value tokens.
       String[] properties = StringPatterns.split(transactionPropertiesAsString, "");
       for (String property : properties)
       {
         String[] tokens = StringPatterns.split(property, "");
         NameValuePair txnProp = new NameValuePair();
         // The first token is taken as the name.
         txnProp.setName(tokens[0]);
         // A property with a single token gets an empty value; with two or more tokens only the
         // second becomes the value and any further tokens are ignored.
         if (tokens.length == 1)
         {
           txnProp.setValue("");
           if (exitFlag != 0)
           {
             txnProp.setValue(tokens[1]);
           }
         }
         else
         {
           txnProp.setValue(tokens[1]);
         }
         txnProps.add(txnProp);

         if (exitFlag != 0) break;
       }
       // Copies the collected pairs into an array sized to the list, replacing whatever properties
       // were stored before.
       setTransactionProperties(CollectionUtils.toArray(txnProps, new NameValuePair[txnProps.size()]));
     }

     public NameValuePair[] getTransactionProperties()
     {
       return this.transactionProperties;
     }

     public void setTransactionProperties(NameValuePair[] transactionProperties)
     {
       this.transactionProperties = transactionProperties;
     }

     public int getLocalID()
     {
       return this.localID;
     }

     public void setLocalID(int localID)
     {
       this.localID = localID;
     }

     public String getPolicy()
     {
       return this.policy;
     }

     public void setPolicy(String policy)
     {
       this.policy = policy;
     }

     public boolean isDelayedSnapshot()
     {
       return this.delayedSnapshot;
     }

     public void setDelayedSnapshot(boolean delayedSnapshot)
     {
       this.delayedSnapshot = delayedSnapshot;
     }

     public int getOffsetFromStart()
     {
       return this.offsetFromStart;
     }

     public void setOffsetFromStart(int offsetFromStart)
     {
       this.offsetFromStart = offsetFromStart;
     }

     // Decodes the XOR-encoded message strings
     static
     {
       // Each of the thirteen entries is built the same way: every character of its literal is
       // XORed with the key character at position i % 5, then interned. So index 5 reuses the
       // first key character, and index 7 uses the third.
       char[] ca = "".toCharArray(); char[] da = ca;
       for (int i = 0; i < da.length; i++)
       {
         char cn = da[i];
         da[i] = ((char)(cn ^ "?A\u0017:~".charAt(i % 5)));
       }
       String s0 = new String(da).intern();

       ca = "".toCharArray(); da = ca;
       for (int i = 0; i < da.length; i++)
       {
         char cn = da[i];
         da[i] = ((char)(cn ^ "?A\u0017:~".charAt(i % 5)));
       }
       String s1 = new String(da).intern();

       ca = "".toCharArray(); da = ca;
       for (int i = 0; i < da.length; i++)
       {
         char cn = da[i];
         da[i] = ((char)(cn ^ "?A\u0017:~".charAt(i % 5)));
       }
       String s2 = new String(da).intern();

       ca = "".toCharArray(); da = ca;
       for (int i = 0; i < da.length; i++)
       {
         char cn = da[i];
         da[i] = ((char)(cn ^ "?A\u0017:~".charAt(i % 5)));
       }
       String s3 = new String(da).intern();

       ca = "".toCharArray(); da = ca;
       for (int i = 0; i < da.length; i++)
       {
         char cn = da[i];
         da[i] = ((char)(cn ^ "?A\u0017:~".charAt(i % 5)));
       }
       String s4 = new String(da).intern();

       ca = "".toCharArray(); da = ca;
       for (int i = 0; i < da.length; i++)
       {
         char cn = da[i];
         da[i] = ((char)(cn ^ "?A\u0017:~".charAt(i % 5)));
       }
       String s5 = new String(da).intern();

       ca = "".toCharArray(); da = ca;
       for (int i = 0; i < da.length; i++)
       {
         char cn = da[i];
         da[i] = ((char)(cn ^ "?A\u0017:~".charAt(i % 5)));
       }
       String s6 = new String(da).intern();

       ca = "".toCharArray(); da = ca;
       for (int i = 0; i < da.length; i++)
       {
         char cn = da[i];
         da[i] = ((char)(cn ^ "?A\u0017:~".charAt(i % 5)));
       }
       String s7 = new String(da).intern();

       ca = "".toCharArray(); da = ca;
       for (int i = 0; i < da.length; i++)
       {
         char cn = da[i];
         da[i] = ((char)(cn ^ "?A\u0017:~".charAt(i % 5)));
       }
       String s8 = new String(da).intern();

       ca = "".toCharArray(); da = ca;
       for (int i = 0; i < da.length; i++)
       {
         char cn = da[i];
         da[i] = ((char)(cn ^ "?A\u0017:~".charAt(i % 5)));
       }
       String s9 = new String(da).intern();

       ca = "".toCharArray(); da = ca;
       for (int i = 0; i < da.length; i++)
       {
         char cn = da[i];
         da[i] = ((char)(cn ^ "?A\u0017:~".charAt(i % 5)));
       }
       String s10 = new String(da).intern();

       ca = "".toCharArray(); da = ca;
       for (int i = 0; i < da.length; i++)
       {
         char cn = da[i];
         da[i] = ((char)(cn ^ "?A\u0017:~".charAt(i % 5)));
       }
       String s11 = new String(da).intern();

       ca = "".toCharArray(); da = ca;
       for (int i = 0; i < da.length; i++)
       {
         char cn = da[i];
         da[i] = ((char)(cn ^ "?A\u0017:~".charAt(i % 5)));
       }
       String s12 = new String(da).intern();

       // Order matters: s0 to s12 land at indexes 0 to 12, which validate and toString read by
       // fixed index.
       decodedStrings = new String[] { s0, s1, s2, s3, s4, s5, s6, s7, s8, s9, s10, s11, s12 };
     }
}
