/*
 * Holds one backend discovery condition, an identity name paired with a StringMatch, persisted
 * through APersistentObject and tagged for a message in TransactionMonitor.proto. deepCopy fills
 * another instance, and toString joins both fields between two labels built once in the static
 * block.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.APersistentObject;
import com.fenvetra.ee.controller.api.dto.ProtoMessage;
import com.fenvetra.ee.controller.api.dto.ProtoSkip;
import com.fenvetra.ee.controller.api.dto.ProtoTag;

@ProtoMessage(protoFile = "TransactionMonitor.proto")
public class BackendDiscoveryCondition extends APersistentObject {
    @ProtoSkip
    private static final long serialVersionUID = 1L;

    @ProtoTag(2)
    private String identityName;

    @ProtoTag(3)
    private StringMatch match;


    public BackendDiscoveryCondition() {
    }

    public BackendDiscoveryCondition(String identityName, StringMatch match) {
        this.identityName = identityName;
        this.match = match;
    }


    public String getIdentityName() {
        return identityName;
    }

    public void setIdentityName(String identityName) {
        this.identityName = identityName;
    }

    public StringMatch getMatch() {
        return match;
    }

    public void setMatch(StringMatch match) {
        this.match = match;
    }

    /**
     * Fills the given target instead of returning a new object; the match goes through its own
     * deepCopy rather than being shared by reference, and a null match stays null.
     */
    public void deepCopy(BackendDiscoveryCondition copy) {
        copy.setIdentityName(identityName);
        copy.setMatch(match == null ? null : match.deepCopy());
    }
     private static final String[] toStringLabels = new String[2];

    // Decodes the XOR-masked labels used by toString().
    static{

      char[] stringArray = "".toCharArray();
  int numChars = stringArray.length;
  // Each character is XORed with the key character at k modulo the key length, so with this
  // five-character key position 6 uses key character 1.
  for (int k = 0; numChars > k; k++){
    stringArray[k] ^= "\u0011i7\u0011\u001b".toCharArray()[k % "\u0011i7\u0011\u001b".toCharArray().length];
   }

      
  toStringLabels[0] = new String(stringArray).intern();


	  stringArray = "".toCharArray();
  numChars = stringArray.length;
  for (int k = 0; numChars > k; k++){
    stringArray[k] ^= "\u0011i7\u0011\u001b".toCharArray()[k % "\u0011i7\u0011\u001b".toCharArray().length];
   }

      
  toStringLabels[1] = new String(stringArray).intern();


	}


    @Override
    public String toString() {
        // String concatenation prints a null name or match as "null" instead of throwing.
        return toStringLabels[0] + identityName + toStringLabels[1] + match;
    }
}
