/*
 * Carries a snapshot's call data, either as a CallGraph plus CallerStack or as a compressed byte
 * array with its original length. Custom Java serialization chooses between the two forms.
 * writeObject writes the isCompressed flag first, and readObject reads it first to decide which
 * objects follow, so the two methods must keep the same order. Neither calls the default
 * mechanism, so only what they write is stored, including the transient compression fields.
 * ProtoTag numbers the fields for the message in the file named by ProtoMessage.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.ProtoMessage;
import com.fenvetra.ee.controller.api.dto.ProtoSkip;
import com.fenvetra.ee.controller.api.dto.ProtoTag;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

@ProtoMessage(file="TransactionMonitor.proto")
public class TransactionSnapshotData implements SingularitySerializable
{

     @ProtoSkip
     private static final long serialVersionUID = 1L;

     @ProtoTag(2)
     private CallGraph callGraph;

     @ProtoTag(3)
     private CallerStack callerStack;

     @ProtoTag(4)
     private transient boolean isCompressed;
     @ProtoTag(5)
     private transient byte[] compressedData;
     @ProtoTag(6)
     private transient int originalLength;
     private static final String decodedString;

     @Override
     public String toString()
     {
       // Reports only the compressed payload size, using 0 when compressedData is null; the call
       // graph and caller stack are not shown.
       return decodedString + (this.compressedData == null ? 0 : this.compressedData.length) + "";
     }

     public void setCallGraph(CallGraph cg) {
       this.callGraph = cg;
     }

     public CallGraph getCallGraph() {
       return this.callGraph;
     }

     public void setCallerStack(CallerStack callerStack) {
       this.callerStack = callerStack;
     }

     public CallerStack getCallerStack() {
       return this.callerStack;
     }

     public boolean isCompressed() {
       return this.isCompressed;
     }

     public void setCompressed(boolean isCompressed) {
       this.isCompressed = isCompressed;
     }

     public byte[] getCompressedData() {
       return this.compressedData;
     }

     public void setCompressedData(byte[] compressedData) {
       this.compressedData = compressedData;
     }

     public int getOriginalLength() {
       return this.originalLength;
     }

     public void setOriginalLength(int originalLength) {
       this.originalLength = originalLength;
     }

     /**
      * When compressed, writes the byte array and the length boxed as Integer, and stops there
      * when AgentFlags.exitFlag is 0. An uncompressed object writes the call graph, then the
      * caller stack.
      */
     private void writeObject(ObjectOutputStream out) throws IOException {
       out.writeObject(Boolean.valueOf(this.isCompressed));

       if (this.isCompressed) {
         out.writeObject(this.compressedData);
         out.writeObject(Integer.valueOf(this.originalLength));
         if (AgentFlags.exitFlag == 0) {
           return;
         }
       }

       out.writeObject(this.callGraph);
       out.writeObject(this.callerStack);
     }

     private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException
     {
       // The flag and the length are read back through String.valueOf and then parsed, so the
       // Boolean and Integer written by writeObject round-trip; for example, Integer 4096 becomes
       // "4096" and then 4096.
       this.isCompressed = Boolean.parseBoolean(String.valueOf(in.readObject()));

       if (this.isCompressed) {
         this.compressedData = ((byte[])in.readObject());
         this.originalLength = Integer.parseInt(String.valueOf(in.readObject()));
         if (AgentFlags.exitFlag == 0) {
           return;
         }
       }

       // Read in the order writeObject wrote them: call graph first, then caller stack.
       this.callGraph = ((CallGraph)in.readObject());
       this.callerStack = ((CallerStack)in.readObject());
     }

     // Decodes the XOR-encoded message string
     static
     {
       // Builds the one message prefix by XORing each literal character with the key character at
       // i % 5, then interning the result.
       char[] ca = "".toCharArray(); char[] da = ca;
       for (int i = 0; i < da.length; i++)
       {
         char cn = da[i];
         da[i] = ((char)(cn ^ "9<\u001ez]".charAt(i % 5)));
       }
       String s0 = new String(da).intern();
       decodedString = s0;
     }
}
