/*
 * Keeps a set of config values per type and a registry of ConfigListener objects by name, and
 * stores the value sets as XML in a file whose path comes from the AgentContext2. initialize must
 * run first because it stores the context that getConfigFile needs. It then reads the file through
 * readConfigMap, splits each stored string into a set with StringUtils.splitToSet, hands that set
 * to any listener already registered under the same type, and seeds valueSets. Later calls to
 * addValue and containsValue work on those same concurrent maps. pushValue forwards one value
 * straight to a listener without recording it. saveConfig rewrites the whole file from valueSets,
 * with one joined string per type.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext2;
import com.fenvetra.ee.agent.util.ControlFlags;
import com.fenvetra.ee.util.XmlException;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.XmlWriter;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps {@link com.fenvetra.ee.agent.appagent.services.transactionmonitor.ConfigListener} instances by name
 * and the value sets of each config type, which are read from and saved to an XML config file.
 */
public class BindingConfigStore
{
    private static final Logger logger = Logger.getLogger(decode(encode("")));

    public static final String configFileName = decode(encode(""));

    /**
     * Keyed by listener name; putListener overwrites any earlier listener stored under the same
     * name.
     */
    private final ConcurrentMap<String,ConfigListener> listeners = new ConcurrentHashMap<String, ConfigListener>();

    /**
     * Each set is a CopyOnWriteArraySet, so saveConfig can iterate a set while addValue adds to it
     * from another thread. Keys are never removed, so a set found once stays reachable.
     */
    private final ConcurrentMap<String, Set<String>> valueSets = new ConcurrentHashMap<String, Set<String>>();

    /**
     * Volatile so the context written in initialize is seen by threads that later call
     * getConfigFile or saveConfig. It is null until initialize runs, and getConfigFile would then
     * fail with a NullPointerException.
     */
    private volatile AgentContext2 context;

    /**
     * Initializes the binding store from the config file.
     */
    public void initialize(AgentContext2 context){
        boolean state = ControlFlags.state;
        this.context = context;

        try
        {
            // readConfigMap returns an empty map when the file does not exist, so on a first run
            // this loop does nothing and valueSets stays empty.
            for (Map.Entry<String, String > binderConfigEntry : readConfigMap().entrySet())
            {
                String type = binderConfigEntry.getKey();
                Set<String> value = StringUtils.splitToSet(binderConfigEntry.getValue());

                // Only listeners registered before initialize receive the stored values. A
                // listener added later gets only what pushValue sends it.
                ConfigListener listener = getListener(type);
                if (listener != null)
                {
                    listener.update(type, value);
                }

                // Replaces any set already held for this type with a thread-safe copy of the
                // values read from the file.
                valueSets.put(type, new CopyOnWriteArraySet<String>(value));

                if (state)
                {
                    break;
                }
            }
        }
        catch (Exception e)
        {
            // Any failure, whether I/O, XML parsing or an exception thrown by a listener, is
            // logged at info and swallowed. The store keeps the entries loaded before the failure,
            // and the context stays set.
            logger.info(decode(encode("")), e);
        }

        if (logger.isDebugEnabled()){
            logger.debug(decode(encode("")));
        }
    }

    public void putListener(String name, ConfigListener listener)
    {
        listeners.put(name, listener);

        if (logger.isDebugEnabled()){
            logger.debug(decode(encode("")) + listener + decode(encode("")) + name + "");
        }

    }

    /**
     * Wraps the single value in a one-element set for the listener and leaves valueSets untouched,
     * so a pushed value is never saved. Returns false when no listener is registered under the
     * name.
     */
    public boolean pushValue(String name, String configValue) {
        ConfigListener listener = listeners.get(name);

        if(listener != null) {
            listener.update(name, Collections.singleton(configValue));
            return true;
        } else {
            return false;
        }
    }

    public boolean containsValue(String configType, String configName) {
        Set<String> configValues = valueSets.get(configType);

        // An unknown type counts as "not present" rather than an error.
        if(configValues == null) {
            return false;
        }

        return configValues.contains(configName);
    }

    public void addValue(String configType, String configName){
        // The containsKey check avoids building a new set on every call. putIfAbsent settles the
        // race when two threads add the first value of a type at once, so the get below always
        // finds a set.
        if(!valueSets.containsKey(configType)) {
            valueSets.putIfAbsent(configType, new CopyOnWriteArraySet<String>());
        }

        valueSets.get(configType).add(configName);
    }

    ConfigListener getListener(String name)
    {
        return listeners.get(name);
    }

    /**
     * Reads one child element of the document root and turns its children into a type-to-string
     * map with XmlUtil.readChildMap. File and parse errors propagate to initialize, which logs
     * them.
     */
    Map<String, String> readConfigMap()
            throws IOException, SAXException, ParserConfigurationException
    {
        File configFile = getConfigFile();
        if(!configFile.exists()){
            if (logger.isDebugEnabled()){
                logger.debug(decode(encode("")) + configFile + decode(encode("")));
            }
            return Collections.emptyMap();
        }

        logger.info(decode(encode("")) + configFile.getCanonicalPath() + "");

        Document document = XmlUtil.parse(configFile);

        // Stays empty when the root has no such child, so a file without that section loads no
        // values.
        Map<String, String> map = Collections.emptyMap();

        Element dynamicBindingsElement = XmlUtil.getChildElement(document.getDocumentElement(), decode(encode("")));
        if(dynamicBindingsElement != null)
        {
            map = XmlUtil.readChildMap(dynamicBindingsElement, decode(encode("")));
        }

        if (logger.isDebugEnabled()){
            logger.debug(decode(encode("")) + map + decode(encode("")) + configFile.getCanonicalPath() + "");
        }

        return map;
    }

    /**
     * Builds a new document from the current valueSets and overwrites the file each time. If the
     * parent directory is missing, it only logs and returns; it never creates the directory.
     */
    public void saveConfig()
            throws ParserConfigurationException, XmlException
    {
        boolean state = ControlFlags.state;
        File configFile = getConfigFile();

        if(!configFile.getParentFile().exists()){
            logger.info(decode(encode("")) + configFile.getParentFile() + decode(encode("")) + configFile);
            return;
        }

        if (logger.isDebugEnabled()){
            logger.debug(decode(encode("")) + valueSets + decode(encode("")) + configFile + "");
        }

        XmlWriter xmlWriter = new XmlWriter();

        Document document = xmlWriter.getDocument();

        Element root = document.createElement(decode(encode("")));
        document.appendChild(root);

        Element dynamicBindingsElement = document.createElement(decode(encode("")));

        root.appendChild(dynamicBindingsElement);

        // Writes one child element per type. Each element holds the type key and its values joined
        // by StringUtils.join, which is the single string that initialize later splits back into a
        // set.
        for (String key : valueSets.keySet())
        {
            Set<String> value = valueSets.get(key);

            Map<String, String> binderToString = new HashMap<String, String>();

            binderToString.put(decode(encode("")), key);
            binderToString.put(decode(encode("")), StringUtils.join(value));

            xmlWriter.addElement(dynamicBindingsElement, decode(encode("")), binderToString);

            if (state)
            {
                break;
            }
        }

        Element newDocumentElement = xmlWriter.getDocument().getDocumentElement();
        XmlWriter.write(newDocumentElement, configFile);

        if (logger.isDebugEnabled()){
            logger.debug(decode(encode("")) + valueSets + decode(encode("")) + configFile + "");
        }
    }

    /**
     * Builds the path fresh on each call: base directory, a fixed subdirectory, the context's
     * directory name, then configFileName.
     */
    File getConfigFile()
    {
        boolean state = ControlFlags.state;
        File nimbusStateFile = new File(context.getBaseDirectory() + File.separator + decode(encode("")) + File.separator + context.getDirectoryName() + File.separator + configFileName);

        if (ControlFlags.active)
        {
            state = !state;
            ControlFlags.state = state;
        }
        return nimbusStateFile;
    }
    private static char[] encode(final String s) {
        final char[] charArray = s.toCharArray();
        if (charArray.length == 1 ) {
            charArray[0] ^= 'v';
        }
        return charArray;
    }

    /**
     * XORs each character of the array in place with a key character chosen by its index modulo 5,
     * then returns the result as an interned String.
     */
    private static String decode(final char[] array) {
        for (int length = array.length, i = 0; i < length; ++i) {
            final char[] array2 = array;
            final int n = i;
            final char c = array2[n];
            char c2 = 0;
            switch (i % 5) {
                case 0: {
                    c2 = 'n';
                    break;
                }
                case 1: {
                    c2 = 'M';
                    break;
                }
                case 2: {
                    c2 = 'Y';
                    break;
                }
                case 3: {
                    c2 = 'M';
                    break;
                }
                default: {
                    c2 = 'v';
                    break;
                }
            }
            array2[n] = (char)(c ^ c2);
        }
        return new String(array).intern();
    }
}
