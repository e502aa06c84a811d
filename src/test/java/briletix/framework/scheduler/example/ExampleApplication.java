/*
 * Runs a small Spring Boot application that plays the host's role. start binds an in-memory H2
 * datasource under the application's JNDI name and then boots the context. The context declares
 * one job detail and two triggers for it as beans, built with SchedulerConfigurer's helpers.
 * DataSourceAutoConfiguration is excluded so that Spring Boot does not create a datasource of its
 * own.
 */
package briletix.framework.scheduler.example;

import briletix.framework.core.BriletixDatabaseConfiguration;
import briletix.framework.scheduler.SchedulerConfigurer;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.h2.jdbcx.JdbcDataSource;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.quartz.CronTriggerFactoryBean;
import org.springframework.scheduling.quartz.JobDetailFactoryBean;
import org.springframework.scheduling.quartz.SimpleTriggerFactoryBean;

/**
 * Exemplo de aplicação briletix: faz a parte do host (datasource no JNDI) e declara um job com dois triggers
 */
@SpringBootApplication(exclude = DataSourceAutoConfiguration.class)
public class ExampleApplication {

  private static final Log logger = LogFactory.getLog(ExampleApplication.class);

  public static class ExampleJob implements Job {

    @Override
    public void execute(JobExecutionContext context) {
      // The trigger key is logged on each firing, and the tests look for this text to know that
      // the job ran.
      logger.info("Example job fired by trigger " + context.getTrigger().getKey());
    }

  }

  @Bean
  public JobDetailFactoryBean exampleJobDetail() {
    return SchedulerConfigurer.createJobDetail(ExampleJob.class);
  }

  @Bean
  public SimpleTriggerFactoryBean exampleSimpleTrigger(JobDetail exampleJobDetail) {
    return SchedulerConfigurer.createTrigger(exampleJobDetail, 1000);
  }

  @Bean
  public CronTriggerFactoryBean exampleCronTrigger(JobDetail exampleJobDetail) {
    // This is a Quartz cron expression with a seconds field: 0/2 fires at seconds 0, 2, 4 and so
    // on, every minute.
    return SchedulerConfigurer.createCronTrigger(exampleJobDetail, "0/2 * * * * ?");
  }

  /**
   * Publica o datasource no JNDI, como o servidor de aplicação faria, e inicia a aplicação
   */
  public static ConfigurableApplicationContext start(String... args) throws NamingException {
    JdbcDataSource dataSource = new JdbcDataSource();
    // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so
    // its tables persist between connections.
    dataSource.setURL("jdbc:h2:mem:briletix;DB_CLOSE_DELAY=-1");
    // rebind is used instead of bind, so calling start again in the same JVM replaces the earlier
    // entry instead of failing.
    new InitialContext().rebind(BriletixDatabaseConfiguration.getBriletixDataSourceName().get(), dataSource);
    return SpringApplication.run(ExampleApplication.class, args);
  }

  public static void main(String[] args) throws NamingException {
    start(args);
  }

}
