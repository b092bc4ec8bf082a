package com.obrerix.zxub.upload;

/** 写入报告接口，也可写日志 */
public interface StreamReportImpl {
    /**
     * 读出字节输出流时的数据报告
     * @param count 本次写入字节
     */
    void report(long count);
}
