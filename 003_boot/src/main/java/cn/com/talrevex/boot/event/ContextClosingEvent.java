package cn.com.talrevex.boot.event;

import org.springframework.context.ApplicationContext;
import org.springframework.context.event.ApplicationContextEvent;

/**
 * 关闭事件
 */
public class ContextClosingEvent extends ApplicationContextEvent {

    /**
     * Create a new ContextClosingEvent.
     *
     * @param source the {@code ApplicationContext} that the event is raised for
     *               (must not be {@code null})
     */
    public ContextClosingEvent(ApplicationContext source) {
        super(source);
    }
}
