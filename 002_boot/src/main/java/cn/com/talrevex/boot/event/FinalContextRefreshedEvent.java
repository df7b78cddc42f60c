/*
 * A Spring application event that carries the ApplicationContext it was published for and adds
 * nothing of its own to ApplicationContextEvent.
 */
package cn.com.talrevex.boot.event;

import org.springframework.context.ApplicationContext;
import org.springframework.context.event.ApplicationContextEvent;

public class FinalContextRefreshedEvent extends ApplicationContextEvent {
    public FinalContextRefreshedEvent(ApplicationContext source) {
        super(source);
    }
}
