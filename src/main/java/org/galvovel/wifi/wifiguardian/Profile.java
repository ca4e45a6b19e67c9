package org.galvovel.wifi.wifiguardian;

/**
 * One row of the LIST tab: an SSID and the icon of its inspection result.
 */
public class Profile {

    private String name;
    private int icon;

    public Profile(String name, int icon) {
        this.name = name;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public int getIcon() {
        return icon;
    }
}
