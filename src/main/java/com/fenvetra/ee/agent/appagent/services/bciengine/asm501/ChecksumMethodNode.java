/*
 * Records a method's bytecode as an ASM tree while it is visited, then replays it into the wrapped
 * visitor at visitEnd. On request it derives three lazily cached values from that tree: a CRC32 of
 * the method descriptor, a CRC32 of a text rendering of the header, exceptions, try-catch ranges
 * and instructions, and a flag saying whether the body is small and simple enough to inline. The
 * body checksum first numbers every node by list position, so label objects can be written as
 * stable integers. Each getter computes its value once and then reuses it, so calling one before
 * visiting finishes would keep a value built from a partial instruction list.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import com.fenvetra.ee.agent.appagent.services.bciengine.ChecksumSource;
import com.fenvetra.ee.agent.appagent.services.bciengine.MethodRegistry;
import com.fenvetra.ee.agent.util.AgentLogger;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;

/**
 * A MethodVisitor which keeps the underlying MethodNode logic intact, but computes checksums for
 * the body of the method and the descriptor of the method.
 */
public class ChecksumMethodNode extends MethodNode implements ChecksumSource {
	
    /**
     * Upper bound for inlining, compared with instructions.size(), which counts every node
     * including labels, line numbers and frames.
     */
    private static final int MAX_INLINE_SIZE = 10;

    /**
     * Receives the complete method through accept in visitEnd.
     */
    private final MethodVisitor delegate;
    private final AgentLogger logger;
    /**
     * Cached results; each is meaningful only once its matching computed flag is set.
     */
    private long bodyChecksum;
    private long descriptorChecksum;
    
    private boolean inlineable;

    /**
     * Guards for lazy computation; they are set in finally blocks, so a failed computation is not
     * retried and its fallback value of zero stays cached.
     */
    private boolean bodyChecksumComputed;
    private boolean descriptorChecksumComputed;
    private boolean inlineableComputed;

    /**
     * Create a delegate ChecksumMethodNode.
     *
     * @param delegate Visitor that receives this node at visitEnd.
     * @param registry Registry at which to cross-reference this node
     * @param access Access mode of the method
     * @param name Name of the method
     * @param desc Descriptor of the method
     * @param signature Signature of the method
     * @param exceptions Exceptions the method can throw
     * @param logger Logger for checksum errors
     */
    public ChecksumMethodNode(MethodVisitor delegate, MethodRegistry registry, int access, String name,
                              String desc, String signature, String[] exceptions, AgentLogger logger) {
    	
        // Hands the method header to MethodNode, which makes name, desc, access, signature and
        // exceptions available as fields to the checksum code below.
        super(Opcodes.ASM5, access, name, desc, signature, exceptions);
                
        this.delegate = delegate;
        this.logger = logger;

        // Registers this node as soon as it exists, before any instruction is visited, so the
        // registry holds a node whose instruction list is still being filled.
        registry.register(this);
    }

    /**
     * When all the code has been read, this node is passed to the delegate.
     */
    public void visitEnd() {
        // Replays the whole recorded method into the delegate; visitEnd is the last callback, so
        // the tree is complete here and reaches the delegate unchanged.
        accept(delegate);
    }

    /**
     * Returns true iff this method is small and can be inlined.
     *
     * @return True iff the BCI engine is allowed to inline this method.
     */
    public boolean isInlineable() {
    	 
    	/*
    	 * If synchronized then not inlineable
    	 */
        if (!inlineableComputed) {
        	
        	// Synchronized methods are excluded outright; otherwise the node count must be at most
        	// MAX_INLINE_SIZE, e.g. label, line number, ALOAD, GETFIELD, ARETURN, label is 6 nodes
        	// and passes, while 11 nodes fail.
        	final boolean isSynchronized = (access & Opcodes.ACC_SYNCHRONIZED) != 0;
            inlineable = !isSynchronized && instructions.size() <= MAX_INLINE_SIZE;
               
            if (inlineable) {

                //Rough scan of the method. If we see any backward jumps, we don't inline.
                Iterator it = instructions.iterator();
                // Labels are collected as the scan passes them, so a jump whose target is already
                // in the set points backwards, which is how a loop shows up.
                Set<Label> labelsEncountered = new HashSet<Label>();

                while (it.hasNext()) {
                	
                    AbstractInsnNode n = (AbstractInsnNode)it.next();
 
                    if (n instanceof LabelNode) {
                        labelsEncountered.add(((LabelNode)n).getLabel());
                    } else if (n instanceof JumpInsnNode && labelsEncountered.contains(((JumpInsnNode)n).label.getLabel())) {
                    	
                    	/*
                    	 * Indicate that method not inlineable.
                    	 */
                        inlineable = false;
                        // One backward jump ends the scan; no later node could make the method
                        // inlineable again.
                        break;
                    } else if (n instanceof MethodInsnNode) {
                    	
                    	/*
                    	 * Indicate that method not inlineable.
                    	 */
                        inlineable = false;
                        // Any method call disqualifies the method, whatever it invokes.
                        break;
                    } else if (n.getOpcode()==Opcodes.MONITORENTER) {
                    	
                    	/*
                    	 * Indicate that method not inlineable.
                    	 */
                        inlineable = false;
                        // An explicit MONITORENTER is rejected just like the synchronized flag
                        // above.
                        break;
                    }                   
                }
            }
            
            // Set even when the answer is false, so the scan runs only once.
            inlineableComputed = true;
        }

        return inlineable;
    }

    public long getDescriptorChecksum() {
        if (!descriptorChecksumComputed) {
            // The descriptor checksum is a CRC32 of the UTF-8 bytes of desc; any error is logged
            // and zero is cached instead.
            try {
                descriptorChecksum = crc32(desc);
            } catch (Throwable t) {
                logger.printStackTrace(t);
                descriptorChecksum = 0;
            } finally {
                descriptorChecksumComputed = true;
            }
        }

        return descriptorChecksum;
    }

    public long getBodyChecksum() {
    	
        if (!bodyChecksumComputed) {
            try {
            	
                Iterator insnIt = instructions.iterator();
                /* Maps each label to its position in the instruction list
                 */
                Map<LabelNode,Integer> labelOpcodeOffset = new HashMap<LabelNode, Integer>();
                
                // order counts every node, labels included, so each label maps to its index in the
                // list; e.g. for LABEL, ILOAD, IFEQ, LABEL the two labels map to 0 and 3.
                int order = 0;

                while (insnIt.hasNext()) {
                    AbstractInsnNode n = (AbstractInsnNode)insnIt.next();
                    if (n instanceof LabelNode) {
                        labelOpcodeOffset.put((LabelNode) n, order);
                    }
                    
                    order++;
                }

                // The content is one flat string of header fields, exceptions, handler ranges and
                // instructions with separators appended between them, so a change in any of these
                // parts changes the CRC.
                StringBuilder checksumContent = new StringBuilder();

                //Put the name, desc and access into account
                checksumContent.append(name).append("");
                checksumContent.append(desc).append("");
                // Access flags are written as decimal text, so adding or removing any modifier
                // changes the checksum.
                checksumContent.append(Integer.toString(access)).append("");

                // Append exceptions
                appendStrings(exceptions, checksumContent);

                // Append tryCatch Blocks
                appendTryCatchBlocks(tryCatchBlocks, checksumContent, labelOpcodeOffset);

                //Now put the entire body into account
                insnIt = instructions.iterator();
                
                while (insnIt.hasNext()) {
                    appendInstruction((AbstractInsnNode)insnIt.next(), checksumContent, labelOpcodeOffset);
                }

                // Only this assignment sets bodyChecksum, so if anything above throws, the cached
                // value stays zero from field initialization.
                bodyChecksum = crc32(checksumContent.toString());
            } catch (Throwable t) {
                logger.printStackTrace(t);

            } finally {
                bodyChecksumComputed = true;
            }
        }

        return bodyChecksum;
    }

    /**
     * Text written in place of a null value: a catch-all handler type or a missing table-switch
     * default.
     */
    private static final String NULL_TYPE_MARKER;

    static {
        // decode the encoded marker text
        char[] chars = "".toCharArray();
        int length = chars.length;
        // Each character is XORed with a key chosen by its index modulo 5, and the resulting
        // string is interned.
        for (int i = 0; length > i; i++) {
            char c = chars[i];
            int key;
            switch (i % 5) {
            case 0: key = 50; break;
            case 1: key = 89; break;
            case 2: key = 9; break;
            case 3: key = 113; break;
            default: key = 96;
            }
            chars[i] = (char) (c ^ key);
        }
        NULL_TYPE_MARKER = new String(chars).intern();
    }

    /**
     * Streams the UTF-8 bytes through a CheckedOutputStream, which updates the CRC32 as they are
     * written; the bytes collected in memory are discarded, and only crc.getValue() is returned,
     * an unsigned 32-bit value held in a long.
     */
    private static long crc32(String in) throws IOException {
        CRC32 crc = new CRC32();
		CheckedOutputStream cos = new CheckedOutputStream(
                new BufferedOutputStream(new ByteArrayOutputStream()), crc);
        byte[] input = in.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        cos.write(input, 0, input.length);
        cos.close();
        return crc.getValue();
    }

    /**
     * Appends each name with a separator between names and one more after the list, so an empty
     * list still contributes the closing separator.
     */
    private static void appendStrings(List<String> exceptions, StringBuilder checksumContent) {
        Iterator<String> it = exceptions.iterator();

        while (it.hasNext()) {
            checksumContent.append(it.next());
            if (it.hasNext()) {
                checksumContent.append("");
            }
        }

        checksumContent.append("");
    }

    @SuppressWarnings("unchecked")
    private static void appendTryCatchBlocks(List tryCatchBlocks, StringBuilder checksumContent, Map<LabelNode,Integer> labelOpToLabelMap) {
    	
    	// Each handler contributes its caught type, or the null marker for a catch-all block,
    	// followed by the list indexes of its start, end and handler labels, taken from the map
    	// built in getBodyChecksum.
    	Iterator trycatchIt = tryCatchBlocks.iterator();

        while (trycatchIt.hasNext()) {
            TryCatchBlockNode tryCatchBlock = (TryCatchBlockNode) trycatchIt.next();
            checksumContent.append(tryCatchBlock.type != null ? tryCatchBlock.type : NULL_TYPE_MARKER).append("");

            // Label positions replace label objects, so two reads of identical bytecode give the
            // same text even though they produce different LabelNode instances.
            Integer startLabelIndex = labelOpToLabelMap.get(tryCatchBlock.start);
            Integer endLabelIndex = labelOpToLabelMap.get(tryCatchBlock.end);
            Integer handlerLabelIndex = labelOpToLabelMap.get(tryCatchBlock.handler);
    		
            checksumContent.append(startLabelIndex.toString()).append("")
                    .append(endLabelIndex.toString()).append("")
                    .append(handlerLabelIndex.toString());

            if (trycatchIt.hasNext()) {
                checksumContent.append("");
            }
        }

        checksumContent.append("");

    }

    /**
     * Renders one node as its opcode followed by its operands; labels add nothing on their own and
     * appear only as indexes inside jumps, switches and handler ranges.
     */
    private static void appendInstruction(AbstractInsnNode insn, StringBuilder checksumContent, Map<LabelNode,Integer> labelOpToLabelMap) {
    	
        switch (insn.getType()) {
            case AbstractInsnNode.INSN:
                // Zero-operand instructions give their opcode alone, e.g. IRETURN becomes 172.
                checksumContent.append(Integer.toString(insn.getOpcode()))
                        .append("");
                break;

            case AbstractInsnNode.FIELD_INSN:
                // Field accesses give opcode, owner, name and descriptor joined by commas, so a
                // change of owner or type alters the checksum.
                FieldInsnNode fin = (FieldInsnNode) insn;
                checksumContent.append(Integer.toString(fin.getOpcode()))
                        .append(',').append(fin.owner)
                        .append(',').append(fin.name)
                        .append(',').append(fin.desc)
                        .append("");
                break;

            case AbstractInsnNode.METHOD_INSN:
                MethodInsnNode minsn = (MethodInsnNode) insn;
                checksumContent.append(Integer.toString(minsn.getOpcode()))
                        .append(',').append(minsn.owner)
                        .append("")
                        .append(minsn.name)
                        .append("")
                        .append(minsn.desc)
                        .append("");
                break;

            // A label's place is already counted in the index map, so the label node itself adds
            // no text.
            case AbstractInsnNode.LABEL:
                break;
            case AbstractInsnNode.INT_INSN:
                IntInsnNode intInsnNode = (IntInsnNode) insn;
                checksumContent.append(Integer.toString(intInsnNode.getOpcode()))
                        .append(',').append(Integer.toString(intInsnNode.operand))
                        .append("");
                break;

            case AbstractInsnNode.VAR_INSN:
                VarInsnNode varInsnNode = (VarInsnNode) insn;
                checksumContent.append(Integer.toString(varInsnNode.getOpcode()))
                        .append("").append(Integer.toString(varInsnNode.var))
                        .append("");
                break;
            case AbstractInsnNode.IINC_INSN:
                IincInsnNode iincInsnNode = (IincInsnNode) insn;
                checksumContent.append(Integer.toString(iincInsnNode.getOpcode()))
                        .append(',').append(iincInsnNode.var)
                        .append(',').append(iincInsnNode.incr)
                        .append("");                
                break;
            case AbstractInsnNode.TYPE_INSN:
                TypeInsnNode typeInsnNode = (TypeInsnNode) insn;
                checksumContent.append(Integer.toString(typeInsnNode.getOpcode()))
                        .append("")
                        .append(typeInsnNode.desc)
                        .append("");		
                break;
            case AbstractInsnNode.JUMP_INSN:
                JumpInsnNode jumpInsnNode = (JumpInsnNode) insn;
                // The jump target is written as the label's list index; e.g. a GOTO to the label
                // at index 3 becomes 167 followed by 3.
                Integer labelIndex = labelOpToLabelMap.get(jumpInsnNode.label);	
                checksumContent.append(Integer.toString(jumpInsnNode.getOpcode()))
                        .append(',').append(labelIndex.toString())
                        .append("");
                break;
                
            case AbstractInsnNode.LDC_INSN:
                LdcInsnNode ldcInsnNode = (LdcInsnNode) insn;
                checksumContent.append(Integer.toString(ldcInsnNode.getOpcode()))
                        .append(',');
                // Preserve string
                if(ldcInsnNode.cst instanceof String){
                	checksumContent.append("")
                		.append(ldcInsnNode.cst.toString())
                		.append("");
                } else {
                	// Other constants are appended as they are
                	checksumContent.append(ldcInsnNode.cst.toString());
                }
                checksumContent.append("");
                break;
                
            case AbstractInsnNode.MULTIANEWARRAY_INSN:
                MultiANewArrayInsnNode multiANewArrayInsnNode = (MultiANewArrayInsnNode) insn;
                // append(int) writes the same decimal text as Integer.toString, so this opcode is
                // rendered like the others.
                checksumContent.append(multiANewArrayInsnNode.getOpcode())
                        .append("")
                        .append(Integer.toString(multiANewArrayInsnNode.dims))
                        .append("")
                        .append(multiANewArrayInsnNode.desc)
                        .append("");
                break;

            case AbstractInsnNode.TABLESWITCH_INSN:
                TableSwitchInsnNode tableSwitchInsnNode = (TableSwitchInsnNode) insn;
                checksumContent.append(tableSwitchInsnNode.getOpcode())
                        .append("")
                        .append(Integer.toString(tableSwitchInsnNode.min))
                        .append("")
                        .append(Integer.toString(tableSwitchInsnNode.max))
                        .append("");

                // The default target is written as its label index, or as the null marker when
                // there is no default label.
                if (tableSwitchInsnNode.dflt != null) {
                    checksumContent.append(labelOpToLabelMap.get(tableSwitchInsnNode.dflt).toString());
                } else {
                    checksumContent.append(NULL_TYPE_MARKER);
                }
                
                // Case labels follow in list order, which matches the keys min through max, so
                // their order is part of the checksum.
                if (tableSwitchInsnNode.labels != null && tableSwitchInsnNode.labels.size() > 0) {
                	
                    Iterator<LabelNode> labelIt = tableSwitchInsnNode.labels.iterator();

                    while (labelIt.hasNext()) {
                        LabelNode node = labelIt.next();
                        Integer label = labelOpToLabelMap.get(node);
                        checksumContent.append("").append(label.toString());                        	               
                    }
                }

                checksumContent.append("");
                break;

            case AbstractInsnNode.LOOKUPSWITCH_INSN:
                LookupSwitchInsnNode lookupSwitchInsnNode = (LookupSwitchInsnNode) insn;
                checksumContent.append(Integer.toString(lookupSwitchInsnNode.getOpcode()))
                        .append(',')
                        .append(labelOpToLabelMap.get(lookupSwitchInsnNode.dflt).toString());

                // Keys and labels are walked in parallel, with the key iterator driving the loop,
                // so each key is written next to the index of its own target label.
                Iterator<Integer> keyIt = lookupSwitchInsnNode.keys.iterator();
                Iterator<LabelNode> labelIt = lookupSwitchInsnNode.labels.iterator();

                while (keyIt.hasNext()) {
                    Integer key = keyIt.next();
                    LabelNode labelNode = labelIt.next();
                    Integer caseLabelIndex = labelOpToLabelMap.get(labelNode);

                    checksumContent.append(key.toString())
                            .append("")
                            .append(caseLabelIndex.toString());

                    if (keyIt.hasNext()) {
                        checksumContent.append("");
                    }
                }

                checksumContent.append("");
                break;

            // invokedynamic instructions add nothing, so two bodies that differ only in a dynamic
            // call site get the same checksum.
            case AbstractInsnNode.INVOKE_DYNAMIC_INSN:
                 //We don't handle invoke dynamic (but no need to crash)
                break;
                
            // Line-number and frame nodes fall through to here, so debug line info and stack map
            // frames do not affect the checksum.
            default:
                //Other instruction types are not part of the checksum.
        }
    }
}
