package com.garnedor.hussar.support.audit.core.util;

import com.garnedor.hussar.platform.core.utils.HussarUtils;
import com.garnedor.hussar.platform.core.utils.SpringContextUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;

/**
 * <p>
 * Spring 事件发布工具类
 * </p>
 *
 */
public final class EventPublishUtil {

    private static final Logger logger = LoggerFactory.getLogger(EventPublishUtil.class);

    private EventPublishUtil() {
    }

    /**
     * 向 SpringContextUtil 持有的上下文发布事件
     *
     * @param event 事件
     */
    public static void publishEvent(ApplicationEvent event) {
        ApplicationContext applicationContext = SpringContextUtil.getApplicationContext();
        if (HussarUtils.isEmpty(applicationContext)) {
            logger.warn("没有Spring上下文，审计日志事件未发布");
            return;
        }
        applicationContext.publishEvent(event);
    }
}
