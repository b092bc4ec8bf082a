/*
 * Decides after each I/O failure whether HttpClient should resend the request, blocking for
 * request.retry.timeout ms before each retry. The limit comes from the context attribute named by
 * retryKey: "-1" selects request.retry.maxTimes, a positive number is used directly, and zero or
 * less disables retries. Interrupted-I/O timeouts and failures of requests without a body are
 * retried. Unknown hosts, SSL failures and requests with a body are not.
 */
package com.obrerix.zxub.utils2.http.client;

import com.obrerix.zxub.utils2.http.config.Configuration;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 说明： 重试处理器
 */
public class RequestRetryHandler implements HttpRequestRetryHandler {
    /**
     * The value is read through toString and parsed, so either an Integer or a numeric String
     * works.
     */
    public static String retryKey = "_http_retry";
    private static final Logger logger = LoggerFactory.getLogger(RequestRetryHandler.class);

    /**
     * 触发重试机制,自动重试
     *
     * @param exception
     * @param executionCount
     * @param context
     * @return
     */
    public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
        // Without the attribute the limit stays 0, and because executionCount starts at 1, the
        // check below refuses even the first retry.
        int localRetryTimes = 0;
        HttpHost targetHost = (HttpHost) context.getAttribute(HttpCoreContext.HTTP_TARGET_HOST);
        HttpUriRequest realRequest = (HttpUriRequest) context.getAttribute(HttpCoreContext.HTTP_REQUEST);
        Object retryTimesAttribute = context.getAttribute(retryKey);
        //从context取最大重试次数, -1 表示使用配置文件中的值
        if (retryTimesAttribute != null) {
            if (retryTimesAttribute.toString().equals("-1")) {
                localRetryTimes = Configuration.config.getInt("request.retry.maxTimes", 5);
            } else {
                localRetryTimes = Integer.parseInt(retryTimesAttribute.toString());
                if (localRetryTimes <= 0) {
                    logger.warn("重试被禁用, host={}, uri={}", targetHost, realRequest.getURI());
                    return false;
                }
            }
        }
        logger.warn("重试处理中, host={}, uri={}", targetHost, realRequest.getURI());
        //如果重试次数超过了最大重试次数，那么就不要重试了
        if (executionCount > localRetryTimes) {
            logger.warn("已超过最大重试次数{}, 不再进行重试", localRetryTimes);
            return false;
        }

        if (exception instanceof InterruptedIOException) {
            logger.warn("获取返回信息超时, 可修改配置文件中的  request.soTimeout");
            // The wait runs on the request thread. Five retries at the default 3000 ms add 15
            // seconds.
            this.waitForRetry(executionCount);
            return true;
        }
        if (exception instanceof UnknownHostException) {
            logger.error("未知host: {}", targetHost, exception);
            return false;
        }
        if (exception instanceof ConnectTimeoutException) {
            logger.warn("连接到服务器超时，可修改配置文件中的 request.connTimeout");
            this.waitForRetry(executionCount);
            return true;
        }
        if (exception instanceof SSLException) {
            logger.error("SSL握手失败", exception);
            return false;
        }
        HttpClientContext clientContext = HttpClientContext.adapt(context);
        HttpRequest request = clientContext.getRequest();
        // A request that carries an entity is not resent; only requests without a body, such as
        // GET, reach the retry below.
        boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
        if (idempotent) {
            logger.warn("连接异常, {}", exception.getMessage());
            this.waitForRetry(executionCount);
            return true;
        }
        return false;
    }

    /**
     * 执行重试前按配置的间隔时间等待
     *
     * @param retryTime
     */
    private void waitForRetry(int retryTime) {
        try {

            logger.warn("重试等待中, 重试次数={}", retryTime);
            // This blocks the calling thread for request.retry.timeout ms (default 3000) before
            // each retry. If interrupted, the error is logged, the interrupt flag is set again and
            // the retry goes ahead at once.
            Thread.sleep(Configuration.config.getInt("request.retry.timeout", 3000));
            logger.warn("开始重试, 重试次数={}", retryTime);
        } catch (InterruptedException e1) {
            logger.error("连接发生问题, 等待中出现错误", e1);
            Thread.currentThread().interrupt();
        }
    }
}
