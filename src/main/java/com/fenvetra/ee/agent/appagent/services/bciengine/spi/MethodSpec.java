package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import java.util.ArrayList;
import java.util.List;

public class MethodSpec {
    private String name;
    private String value;
    private List<String> items;
    private static String DEFAULT_VALUE;
    
    public MethodSpec(final String name, final String value) {
        this.items = new ArrayList<String>();
        this.name = name;
        this.value = value;
    }
    
    public MethodSpec(final String name, final String value, final List<String> items) {
        this.items = new ArrayList<String>();
        this.name = name;
        this.value = value;
        this.items = items;
    }
    
    public MethodSpec(final String name, final String value, final String[] items) {
        this.items = new ArrayList<String>();
        this.name = name;
        this.value = value;
        for (final String item : items) {
            this.addItem(item);
        }
    }
    
    public MethodSpec(final String name, final List<String> items) {
        this.items = new ArrayList<String>();
        this.name = name;
        this.value = MethodSpec.DEFAULT_VALUE;
        this.items = items;
    }
    
    public MethodSpec(final String name, final String[] items) {
        this.items = new ArrayList<String>();
        this.name = name;
        this.value = MethodSpec.DEFAULT_VALUE;
        for (final String item : items) {
            this.addItem(item);
        }
    }
    
    public void addItem(final String item) {
        this.items.add(item);
    }
    
    public String getName() {
        return this.name;
    }
    
    public String getValue() {
        return this.value;
    }
    
    public List<String> getItems() {
        return this.items;
    }
    
    static {
        final char[] charArray = "".toCharArray();
        int n;
        for (int length = charArray.length, i = 0; length > i; charArray[i] = (char)(charArray[i] ^ n), ++i) {
            n = switch (i % 5) {
                case 0 -> 42;
                case 1 -> 2;
                case 2 -> 44;
                case 3 -> 60;
                default -> 106;
            };
        }
        MethodSpec.DEFAULT_VALUE = new String(charArray).intern();
    }
}
