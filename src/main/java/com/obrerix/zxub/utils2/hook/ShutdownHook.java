/*
 * Thread handed to the JVM as a shutdown hook; when run, it calls doHook on its HookAble target.
 */
package com.obrerix.zxub.utils2.hook;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 统一的重载doHook函数的退出预处理类
 */
public class ShutdownHook extends Thread {
    private static final Logger logger = LoggerFactory.getLogger(ShutdownHook.class);
    private HookAble target = null;

    public ShutdownHook(HookAble target, String threadName) {
    	this.target = target;
    	this.setName(threadName);
    }

    @Override
    public void run() {
    	// A null target makes the hook do nothing.
    	if(target != null) {
    		try {
    			target.doHook();
    		} catch(Exception e) {    	
    			logger.error("run() - 执行退出预处理出错", e);
    		}
    	}
    }
}
