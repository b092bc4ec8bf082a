/*
 * Base class whose constructor registers a JVM shutdown hook that calls the subclass's doHook when
 * the runtime exits.
 */
package com.obrerix.zxub.utils2.hook;

/**
 * 针对JVM退出提供预处理用HOOKABLE基类
 */
public abstract class HookAble {
	/**
	 * 初始化时对需要退出的预处理函数添加ShutdownHook对简单业务类提供功能补充:
	 * 此版本将自动对实例销毁函数注册ShutdownHook
	 */
    public HookAble() {
    	// The hash code in the thread name keeps the hook names of separate instances apart.
    	Thread sh = new ShutdownHook(this, "Thread-ShutdownHook-" + getClass().getSimpleName() + "-" + this.hashCode());
    	Runtime.getRuntime().addShutdownHook(sh);
    }

    /**
     * 用于JVM退出时统一运行预处理函数
     * 
     * @throws Exception 
     */
    public abstract void doHook() throws Exception;
}
