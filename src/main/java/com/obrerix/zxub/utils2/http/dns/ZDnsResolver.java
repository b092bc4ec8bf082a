/*
 * Resolves host names for HttpClient by keeping one DnsBean per host in a keyed pool and returning
 * a single address per call in rotation. The pool's factory builds the bean either from addresses
 * configured under "dns.<host>" or from the system resolver, filtered to IPv4-looking addresses.
 * resolve borrows the bean, picks the address at its index, optionally advances the index, and
 * gives the bean back in a finally block.
 */
package com.obrerix.zxub.utils2.http.dns;

import com.obrerix.zxub.utils2.bean.pool.PoolUtil;
import com.obrerix.zxub.utils2.bean.pool.factory.StringKeyBeanFactory;
import com.obrerix.zxub.utils2.http.config.Configuration;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.pool2.KeyedObjectPool;
import org.apache.http.conn.DnsResolver;
import org.apache.http.impl.conn.SystemDefaultDnsResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZDnsResolver implements DnsResolver {

    private static class DnsFactory extends StringKeyBeanFactory<DnsBean> {
        private final static Logger logger = LoggerFactory
                .getLogger(DnsFactory.class);

        /**
         * Uses find, so the check passes when the address text contains four dot-separated digit
         * groups anywhere; IPv6 text normally fails it.
         */
        private boolean isValidInetAddress(InetAddress inetAddress) {
            Pattern pattern = Pattern.compile("\\d+\\.\\d+\\.\\d+\\.\\d+");
            Matcher matcher = pattern.matcher(inetAddress.getHostAddress());
            return matcher.find();
        }

        @SuppressWarnings("deprecation")
        @Override
        public DnsBean newInstance(String host) throws Exception {
            // Configured values take precedence over system DNS, and a configured host never falls
            // back to the system resolver, even if every entry fails to parse and the address list
            // ends up empty.
            String key = "dns." + host;
            boolean isUserDefine = Configuration.config.containsKey(key);
            if (isUserDefine) {
                String[] allIps = Configuration.config.getStringArray(key);
                List<InetAddress> validIps = new ArrayList<InetAddress>();
                for (String ipLine : allIps) {
                    // Each configured value is split again on commas, so a single line may list
                    // several addresses.
                    for (String ip : ipLine.split(",")) {
                        try {
                            InetAddress inetAddress = InetAddress.getByName(ip);
                            validIps.add(inetAddress);
                            logger.debug("加入自定义解析，host={}，InetAddress= {}", host,
                                            inetAddress);
                        } catch (UnknownHostException e) {
                            logger.error("不能识别的Host: {}，已自动过滤。", ip, e);
                        }
                    }
                }
                DnsBean dns = new DnsBean();
                dns.setInetAddress(validIps.toArray(new InetAddress[] {}));
                dns.setHost(host);
                return dns;
            } else {
                SystemDefaultDnsResolver dnsResolver = new SystemDefaultDnsResolver();
                // An UnknownHostException here propagates out of newInstance, so the borrow in
                // resolve fails and resolve returns an empty array.
                InetAddress[] systemAddresses = dnsResolver.resolve(host);
                List<InetAddress> inetAddressList = new ArrayList<InetAddress>();
                for (InetAddress address : systemAddresses) {
                    if (isValidInetAddress(address)) {
                        inetAddressList.add(address);
                    } else {
                        logger.warn("无效的域名解析:{}", address);
                    }
                }
                DnsBean dns = new DnsBean();
                dns.setHost(host);
                InetAddress[] inetAddress = inetAddressList
                        .toArray(new InetAddress[] {});
                dns.setInetAddress(inetAddress);
                logger.debug("已获取操作系统解析的 {} ，结果为 {}", host,
                        ArrayUtils.toString(inetAddress));
                return dns;
            }
        }
    }

    private static DnsFactory factory = null;
    private static KeyedObjectPool<String, DnsBean> pool = null;

    static {
        factory = new DnsFactory();
        pool = PoolUtil.create(factory, true);
    }

    @Override
    public InetAddress[] resolve(String host) throws UnknownHostException {
        return this.resolve(host, true);
    }

    public InetAddress[] resolve(String host, boolean dnsPolling)
            throws UnknownHostException {
        try {
            DnsBean dnsBean = pool.borrowObject(host);
            try {
                InetAddress[] result = dnsBean.getInetAddress();
                // Returns a one-element array: with three addresses and index 2 this returns the
                // third, and polling then sets the index to (2+1)%3 = 0. An empty address list
                // makes this indexing throw, which the outer catch turns into an empty array.
                result = new InetAddress[] { result[dnsBean.getIpIndex()] };
                if (dnsPolling) {
                    dnsBean.setIpIndex((dnsBean.getIpIndex() + 1)
                            % dnsBean.getInetAddress().length);
                }
                return result;
            } finally {
                // Because this finally runs before the outer catch, the bean goes back to the pool
                // even when the indexing fails.
                pool.returnObject(host, dnsBean);
            }
        } catch (Exception e) {
            // Any failure, including a failed borrow, yields an empty array instead of an
            // UnknownHostException.
            return new InetAddress[] {};
        }
    }

    /**
     * Calls resolve three times for one host so that the rotating pick can be printed.
     */
    public static void main(String[] args) throws UnknownHostException {
        ZDnsResolver dr = new ZDnsResolver();
        System.out.println(ArrayUtils.toString(dr.resolve("www.t.cn")));
        System.out.println(ArrayUtils.toString(dr.resolve("www.t.cn")));
        System.out.println(ArrayUtils.toString(dr.resolve("www.t.cn")));
    }
}
