/*
 * Enumerates device connection types, each pairing a lowercase lookup code with the display label
 * that toString returns; getByCode maps a code in any letter case back to its constant.
 */
package ccs;

public enum ConnectionOptions {
    TCP("tcp", "TCP"),
    REST("rest", "ReST"),
    USB("usb", "USB"),
    TELNET("telnet", "TELNET"),
    VIRT("virt", "VIRT");

    private final String code;

    private final String text;

    ConnectionOptions(String code, String text) {
        this.code = code;
        this.text = text;
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        return text;
    }

    public static ConnectionOptions getByCode(String code) {
        for (ConnectionOptions co : ConnectionOptions.values()) {
            // The argument is lowercased before comparing, so "ReST" and "rest" both give REST; a
            // null argument throws NullPointerException, and an unmatched code falls through to
            // return null.
            if (co.code.equals(code.toLowerCase())) {
                return co;
            }
        }
        return null;
    }

    public boolean isTCP() {
        return code.equalsIgnoreCase("tcp");
    }

    public boolean isREST() {
        return code.equalsIgnoreCase("rest");
    }

    public boolean isUSB() {
        return code.equalsIgnoreCase("usb");
    }

    public boolean isTelnet() {
        return code.equalsIgnoreCase("telnet");
    }

    public boolean isVirt() {
        return code.equalsIgnoreCase("virt");
    }

    @Override
    public String toString() {
        return text;
    }
}
