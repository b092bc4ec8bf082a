package com.obrerix.zxub.upload;

/** 返回的上传信息接口，可自己实现读写文件或管理功能 */
public interface ReportItemImpl {
    /** 总大小，MKB为单位 */
    float getTotalSizeMKB();

    /** 已上传大小, MKB为单位 */
    float getUploadSizeMKB();

    /** 文件名 */
    String getFileName();

    /** 已完成占比 */
    int getCompletePercent();

    /** 总耗时，格式: HH:MM:SS */
    String getTotalTimeHMS();

    /** 剩余时间，格式: HH:MM:SS */
    String getRemainTimeHMS();

    /** 上传速度, KB为单位  */
    float getUploadSpeedKB();

    /** 重置缓存读写对象 */
    void reload();
}
