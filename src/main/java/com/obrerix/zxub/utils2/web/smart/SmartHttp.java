/*
 * Turns annotated methods into HTTP calls through a cglib proxy. doIntercept reads RequestConfig
 * from the called method and, without it, simply runs the method. With it, it builds a ZRequest
 * from the config, sends the RequestData map and places the response in the ResponseData argument.
 * It then runs the real method on the altered arguments, so the method body sees the response.
 */
package com.obrerix.zxub.utils2.web.smart;

import com.obrerix.zxub.utils2.http.util.ZRequest;
import com.obrerix.zxub.utils2.reflect.proxy.ProxyUtil;
import com.obrerix.zxub.utils2.reflect.proxy.callback.MethodWrapper;
import com.obrerix.zxub.utils2.web.smart.annotation.RequestConfig;
import com.obrerix.zxub.utils2.web.smart.annotation.RequestData;
import com.obrerix.zxub.utils2.web.smart.annotation.ResponseData;
import com.obrerix.zxub.utils2.web.smart.annotation.SslTag;

import java.io.File;
import java.lang.annotation.Annotation;
import java.util.Map;

import net.sf.cglib.proxy.MethodProxy;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class SmartHttp extends MethodWrapper
{
    /**
     * One shared interceptor serves every proxy, so it keeps no per-call state.
     */
    public static SmartHttp INSTANCE = new SmartHttp();

    private SmartHttp()
    {}
    
    /**
     * Returns a generated subclass whose method calls go through doIntercept.
     */
    public static <T> T proxy(Class<T> target)
    {
        return (T) ProxyUtil.proxy(target, INSTANCE);
    }
    
    @Override
    public Object doIntercept(Object proxy, java.lang.reflect.Method method, Object[] params, MethodProxy methodProxy)
            throws Throwable
    {
        RequestConfig config = method.getAnnotation(RequestConfig.class);
        if(config == null)
            return methodProxy.invokeSuper(proxy, params);
        
        ZRequest request = null;
        switch(config.method())
        {
            case GET:
                request = ZRequest.Get(config.url());
                break;
            case POST:
                request = ZRequest.Post(config.url());
                break;
        }
        request.setReferer(config.referer()).setIp(config.targetIp())
        .setDnsPolling(config.dnsPolling()).setUserIdentity(config.userIdentity());
        if(config.enableCookie()) request.enableCookie();
        
        // locate the parameters marked as request data, response target and SSL tag
        Annotation[][] paramAnnotations = method.getParameterAnnotations();
        // -1 means no parameter carries that annotation; if several do, the last index wins
        // because the loop runs upward.
        int requestDataIndex = -1, responseDataIndex = -1, sslTagIndex = -1;
        for(int i=0; i<paramAnnotations.length; i++)
        {
            Annotation[] annotations = paramAnnotations[i];
            if(annotations.length == 0) continue;
            for(Annotation annotation: annotations)
            {
                if(annotation instanceof RequestData)
                {
                    requestDataIndex = i;
                }
                else if(annotation instanceof ResponseData)
                {
                    responseDataIndex = i;
                }
                else if(annotation instanceof SslTag)
                {
                    sslTagIndex = i;
                }
            }
        }
        // An SslTag argument overrides the config value for this call only.
        request.setSslTag(sslTagIndex==-1 ? config.sslTag() : String.valueOf(params[sslTagIndex]));
        if(requestDataIndex != -1)
            request.send(config.requestEncode(), (Map<String, String>)params[requestDataIndex]);
        if(responseDataIndex != -1)
        {
            // The declared parameter type picks the handling: String and Document replace the
            // argument with the decoded body, while File writes into the caller's file. For any
            // other type the request is not executed.
            Class<?> responseType = method.getParameterTypes()[responseDataIndex];
            if(String.class.isAssignableFrom(responseType))
            {
                params[responseDataIndex] = request.execute().returnContent().asString(config.responseEncode());
            }
            else if(File.class.isAssignableFrom(responseType))
            {
                request.execute().saveContent((File) params[responseDataIndex]);
            }
            else if(Document.class.isAssignableFrom(responseType))
            {
                Document doc = Jsoup.parse(request.execute().returnContent().asString(config.responseEncode()));
                params[responseDataIndex] = doc;
            }
        }
        else
        {
            // With no ResponseData parameter, the request is still executed and its content read,
            // then discarded.
            request.execute().returnContent();
        }
        // The altered params array is passed on, so the method body receives the injected
        // response.
        return methodProxy.invokeSuper(proxy, params);
    }
}
