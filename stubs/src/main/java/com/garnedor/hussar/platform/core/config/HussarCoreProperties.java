/*
 * 替身说明：本文件替代 Hussar 平台核心（hussar-platform-core）中的同名类，
 * 仅提供审计日志插件调用到的成员，平台核心不在公开仓库中提供。
 */
package com.garnedor.hussar.platform.core.config;

/**
 * 平台核心配置
 */
public class HussarCoreProperties {

    /**
     * 是否为微服务部署
     */
    private boolean enableMicroService;

    public boolean isEnableMicroService() {
        return enableMicroService;
    }

    public void setEnableMicroService(boolean enableMicroService) {
        this.enableMicroService = enableMicroService;
    }
}
