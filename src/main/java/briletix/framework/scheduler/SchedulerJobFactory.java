package briletix.framework.scheduler;

import org.springframework.scheduling.quartz.SpringBeanJobFactory;

/**
 * Cria os jobs pelo contexto da aplicação, com seus beans injetados
 */
public class SchedulerJobFactory extends SpringBeanJobFactory {
}
