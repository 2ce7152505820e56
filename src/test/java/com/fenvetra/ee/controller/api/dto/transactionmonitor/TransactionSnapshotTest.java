/*
 * Checks TransactionSnapshot's validation rules, the text form of its properties, and Java
 * serialization of its data. validate returns true for a snapshot without negatives and throws
 * IllegalArgumentException when an exit call field, the offset or the time taken is negative. The
 * serialization cases round-trip objects through byte streams. They show that compressed data
 * carries only its bytes and original length, and that the call graph set on it is lost.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TransactionSnapshotTest {

    @Test
    void validation() {
        TransactionSnapshot snapshot = new TransactionSnapshot();
        assertTrue(snapshot.validate()); // no exit calls yet
        snapshot.setSnapshotExitCalls(new SnapshotExitCall[]{new SnapshotExitCall(3, 0)});
        assertTrue(snapshot.validate());
        // One negative exit call makes validation fail, even though the other one is valid.
        snapshot.setSnapshotExitCalls(new SnapshotExitCall[]{new SnapshotExitCall(3, 0), new SnapshotExitCall(-1, 0)});
        assertThrows(IllegalArgumentException.class, snapshot::validate);
        // A negative second argument fails just like a negative first one.
        snapshot.setSnapshotExitCalls(new SnapshotExitCall[]{new SnapshotExitCall(3, -2)});
        assertThrows(IllegalArgumentException.class, snapshot::validate);
        // Clearing the exit calls leaves the offset as the only failing field.
        snapshot.setSnapshotExitCalls(null);
        snapshot.setOffsetFromStart(-1);
        assertThrows(IllegalArgumentException.class, snapshot::validate);
        // The offset is reset so that only the negative time taken causes the next failure.
        snapshot.setOffsetFromStart(0);
        snapshot.setTimeTakenInMilliSecs(-1);
        assertThrows(IllegalArgumentException.class, snapshot::validate);
    }

    @Test
    void propertiesText() {
        TransactionSnapshot snapshot = new TransactionSnapshot();
        snapshot.setTransactionProperties(new NameValuePair[]{new NameValuePair("k", "1"), new NameValuePair("n", "2")});
        // the separators are blank, so the text is the names and values run together
        String text = snapshot.getTransactionPropertiesAsString();
        assertEquals("k1n2", text);
        // and reading it back splits at every character: each becomes a name with an empty value
        snapshot.setTransactionPropertiesFromString(text);
        assertArrayEquals(new NameValuePair[]{new NameValuePair("k", ""), new NameValuePair("1", ""),
                new NameValuePair("n", ""), new NameValuePair("2", "")}, snapshot.getTransactionProperties());
        // A single space yields an empty array rather than null or a pair with a blank name.
        snapshot.setTransactionPropertiesFromString(" ");
        assertEquals(0, snapshot.getTransactionProperties().length);
    }

    @Test
    void snapshotDataSerialization() throws Exception {
        TransactionSnapshotData plain = new TransactionSnapshotData();
        // Uncompressed data keeps its call graph and caller stack through serialization.
        plain.setCallGraph(new CallGraph());
        plain.setCallerStack(new CallerStack());
        TransactionSnapshot snapshot = new TransactionSnapshot();
        snapshot.setData(plain);
        TransactionSnapshotData read = ((TransactionSnapshot) roundTrip(snapshot)).getData();
        assertNotNull(read.getCallGraph());
        assertNotNull(read.getCallerStack());

        // compressed: only the bytes and the original length travel
        TransactionSnapshotData compressed = new TransactionSnapshotData();
        compressed.setCompressed(true);
        compressed.setCompressedData(new byte[]{1, 2, 3});
        // The test sets the two independently: 3 bytes with a stated original length of 9.
        compressed.setOriginalLength(9);
        compressed.setCallGraph(new CallGraph());
        read = (TransactionSnapshotData) roundTrip(compressed);
        assertTrue(read.isCompressed());
        assertArrayEquals(new byte[]{1, 2, 3}, read.getCompressedData());
        assertEquals(9, read.getOriginalLength());
        // The call graph set on the compressed data does not survive the round trip.
        assertNull(read.getCallGraph());
        assertEquals("3", read.toString()); // blank label, then the data length
    }

    /**
     * Writes the object with an ObjectOutputStream and reads back a fresh copy from the bytes. The
     * writer is closed first so that its buffered bytes reach the array before it is read.
     */
    private static Object roundTrip(Object value) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return in.readObject();
        }
    }
}
