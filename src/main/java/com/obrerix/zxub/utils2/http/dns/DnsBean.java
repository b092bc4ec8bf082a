/*
 * Mutable holder for one host's resolved addresses plus the position of the next address
 * ZDnsResolver hands out, so the pooled bean carries round-robin state between calls.
 */
package com.obrerix.zxub.utils2.http.dns;

import java.net.InetAddress;

public class DnsBean {
    private boolean isSystem = false;
    private String host = null;
    private InetAddress[] inetAddress = null;
    /**
     * Index into inetAddress of the next address to return; ZDnsResolver keeps it in range by
     * taking it modulo the array length.
     */
    private int ipIndex = 0;

    public boolean isSystem() {
        return isSystem;
    }

    public void setSystem(boolean isSystem) {
        this.isSystem = isSystem;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public InetAddress[] getInetAddress() {
        return inetAddress;
    }

    public void setInetAddress(InetAddress[] inetAddress) {
        this.inetAddress = inetAddress;
    }

    public int getIpIndex() {
        return ipIndex;
    }

    public void setIpIndex(int ipIndex) {
        this.ipIndex = ipIndex;
    }
}
