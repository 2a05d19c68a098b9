package com.garnedor.hussar.support.audit.core.util;

import com.garnedor.hussar.platform.core.utils.SpringContextUtil;

import org.springframework.context.ApplicationEvent;

/**
 * <p>
 * Spring 事件发布工具类
 * </p>
 *
 */
public final class EventPublishUtil {

    private EventPublishUtil() {
    }

    /**
     * 向 SpringContextUtil 持有的上下文发布事件
     *
     * @param event 事件
     */
    public static void publishEvent(ApplicationEvent event) {
        SpringContextUtil.getApplicationContext().publishEvent(event);
    }
}
