package com.obrerix.zxub.utils2.http.client;

import java.net.URI;

/**
 * 说明： 用户标识，按主机、SSL标签和用户身份区分CookieStore及连接状态
 */
public class UserToken {
    private URI uri = null;
    private String sslTag = null;
    private String identity = null;

    public void setUri(URI uri) {
        this.uri = uri;
    }

    public void setSslTag(String sslTag) {
        this.sslTag = sslTag;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    /**
     * The key of the cookie store and of the connection state: the same for the same host, SSL tag
     * and identity.
     */
    @Override
    public String toString() {
        return uri.getHost() + "|" + sslTag + "|" + identity;
    }
}
