package com.obrerix.zxub.upload;

/**
 * 报告管理器接口，通过以此接是实现人机交互
 */
public interface ReportItemManageImpl {
    /**
     * 报表初始化， 主要是读文件记录的上传任务
     */
    void init();

    /**
     * 获取报表中的一条记录，没有记录返回null
     * @return 报表条目
     */
    ReportItemImpl getItem();

    /**
     * 报表保存, 每上传完成一个，会调用此方法把这个上传的文件信息进行保存
     */
    void save(ReportItemImpl store);

    /**
     * 报表管理器销毁方法, 释放缓存对象内存
     */
    void dispose();
}
