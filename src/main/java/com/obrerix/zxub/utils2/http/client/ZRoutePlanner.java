/*
 * Route planner that lets a request choose the server address through two extra headers. For an
 * http host given without a port, _target_ip fixes the address. Without that header, ZDnsResolver
 * resolves the name, with polling mode passed to it when _dns_polling is "true", and the first
 * address it returns is used. Both headers are then removed from the request. A proxy comes from
 * the request config, otherwise from determineProxy, and the route is secure when the target
 * scheme is https.
 */
package com.obrerix.zxub.utils2.http.client;

import com.obrerix.zxub.utils2.http.dns.ZDnsResolver;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.ProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.SchemePortResolver;
import org.apache.http.conn.UnsupportedSchemeException;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.conn.DefaultSchemePortResolver;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.Args;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 说明： 使用指定DNS解析的路由规划器
 *
 *        方法：在请求头中添加
 *              1.  _target_ip
 *              2.  _dns_polling
 */
public class ZRoutePlanner implements HttpRoutePlanner {

    //指定目标ip的请求头字段
    public static final String TARGET_IP = "_target_ip";
    //指定DNS解析为轮询模式
    public static final String DNS_POLLING = "_dns_polling";

    private static Logger logger = LoggerFactory.getLogger(ZRoutePlanner.class);
    private final SchemePortResolver schemePortResolver;


    public ZRoutePlanner(SchemePortResolver schemePortResolver) {
        // The fallback resolver maps http to 80 and https to 443.
        this.schemePortResolver = schemePortResolver != null ? schemePortResolver :
                DefaultSchemePortResolver.INSTANCE;
    }

    /**
     * 主机解析器
     *
     * @param host
     * @param request
     * @param context
     * @return
     * @throws org.apache.http.HttpException
     */
    public HttpRoute determineRoute(final HttpHost host, final HttpRequest request, final HttpContext context)
            throws HttpException {
        Args.notNull(request, "Request");
        if (host == null) {
            throw new ProtocolException("Target host is not specified");
        }
        HttpClientContext clientContext = HttpClientContext.adapt(context);
        RequestConfig config = clientContext.getRequestConfig();
        InetAddress local = config.getLocalAddress();
        HttpHost proxy = config.getProxy();
        if (proxy == null) {
            proxy = determineProxy(host, request, context);
        }
        HttpHost target;
        //端口未指定时对主机名及端口进行调整
        if (host.getPort() <= 0) {
            try {
                //非https请求时进行定向的IP请求
                if (!host.getSchemeName().equalsIgnoreCase("https")) {
                    Header targetIpHeader = request.getFirstHeader(TARGET_IP);
                    Header dnsPollingHeader = request.getFirstHeader(DNS_POLLING);
                    String targetIp = targetIpHeader != null ? targetIpHeader.getValue() : null;
                    String dnsPolling = dnsPollingHeader != null ? dnsPollingHeader.getValue() : null;
                    //默认轮询关闭
                    boolean isPolling = false;
                    // Only the value "true", in any case, turns polling on.
                    if (!StringUtils.isEmpty(dnsPolling) && dnsPolling.equalsIgnoreCase("true")) {
                        isPolling = true;
                    }
                    //没有配置IP,则使用默认解析
                    if (StringUtils.isEmpty(targetIp)) {
                        InetAddress[] addresses = new ZDnsResolver().resolve(host.getHostName(), isPolling);
                        if (addresses.length == 0) {
                            throw new UnknownHostException("UnknownHost: " + host.getHostName());
                        }
                        // The HttpHost keeps the original name next to the chosen address, so the
                        // connection goes to that address while the request still names the site.
                        // An http host with port -1 gets port 80 here.
                        target = new HttpHost(addresses[0], host.getHostName(),
                                schemePortResolver.resolve(host), host.getSchemeName());
                        logger.debug("自动分配IP, {}模式,  {}-->{}",
                                isPolling ? "轮询" : "普通",
                                host.getHostName(),
                                target.getAddress().getHostAddress());
                    } else {
                        //定向配置IP
                        InetAddress address = InetAddress.getByName(targetIp);
                        target = new HttpHost(address, host.getHostName(),
                                schemePortResolver.resolve(host), host.getSchemeName());
                        logger.debug("指定IP,  {}-->{}", host.getHostName(), target.getAddress().getHostAddress());
                    }
                } else {
                    target = new HttpHost(host.getHostName(),
                            schemePortResolver.resolve(host),
                            host.getSchemeName());
                }
                //删除扩展头
                request.removeHeaders(TARGET_IP);
                request.removeHeaders(DNS_POLLING);
            } catch (UnsupportedSchemeException ex) {
                // Both catches keep only the message, so the thrown HttpException carries no
                // cause.
                throw new HttpException(ex.getMessage());
            } catch (UnknownHostException e) {
                throw new HttpException(e.getMessage());
            }
        } else {
            target = host;
        }
        // With a proxy, secure=true makes the route tunnelled and layered, while a plain http
        // route goes through the proxy directly.
        boolean secure = target.getSchemeName().equalsIgnoreCase("https");
        if (proxy == null) {
            return new HttpRoute(target, local, secure);
        } else {
            return new HttpRoute(target, local, proxy, secure);
        }
    }

    /**
     * Always returns null; a subclass can override it to supply a proxy when the request config
     * sets none.
     */
    protected HttpHost determineProxy(
            final HttpHost target,
            final HttpRequest request,
            final HttpContext context) throws HttpException {
        return null;
    }
}
