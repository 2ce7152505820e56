package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.util.XmlUtil;
import org.w3c.dom.Element;

import java.util.HashMap;
import java.util.Map;

/** The configuration an interceptor file gives a point's interceptor: one value per child element. */
public class InterceptorConfigData {

    private final Map<String, String> values = new HashMap<String, String>();

    public InterceptorConfigData(Element element) {
        for (Element child : XmlUtil.getChildElements(element)) {
            values.put(XmlUtil.getTagName(child), child.getTextContent().trim());
        }
    }

    public String toString() {
        return values.toString();
    }
}
