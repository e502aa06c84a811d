/*
 * Builds the Quartz scheduler for the application: static helpers produce trigger and job-detail
 * factory beans, and two bean methods wire a job factory tied to the Spring context and then a
 * SchedulerFactoryBean. The scheduler uses a clustered JDBC store only when scheduling is enabled
 * and a DataSource exists. Otherwise it gets an in-memory store type. For SQL Server the Quartz
 * tables are probed and created from a classpath script if absent. Any Trigger beans found in the
 * context are attached last.
 */
package briletix.framework.scheduler;

import briletix.framework.core.BriletixConfiguration;
import briletix.framework.core.BriletixSettingsService;
import briletix.framework.core.DatabaseSupport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.spi.JobFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.quartz.QuartzProperties;
import org.springframework.boot.jdbc.DatabaseDriver;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.lang.Nullable;
import org.springframework.scheduling.quartz.CronTriggerFactoryBean;
import org.springframework.scheduling.quartz.JobDetailFactoryBean;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.scheduling.quartz.SimpleTriggerFactoryBean;

public class SchedulerConfigurer {

  private static final Logger LOGGER = Logger.getLogger(SchedulerConfigurer.class.getName());

  /**
   * Optional injection: this stays null when no Trigger bean exists, which the check before
   * setTriggers relies on.
   */
  @Autowired(required = false)
  private List<Trigger> listOfTrigger;

  /**
   * Fires at once and then every pollFrequencyMs forever, e.g. 60000 gives one run per minute.
   */
  public static SimpleTriggerFactoryBean createTrigger(final JobDetail jobDetail, final long pollFrequencyMs) {
    final SimpleTriggerFactoryBean factoryBean = new SimpleTriggerFactoryBean();
    factoryBean.setJobDetail(jobDetail);
    factoryBean.setStartDelay(0L);
    factoryBean.setRepeatInterval(pollFrequencyMs);
    factoryBean.setRepeatCount(SimpleTrigger.REPEAT_INDEFINITELY);
    // After downtime, missed fires are dropped and the trigger waits for the next regular slot
    // rather than catching up.
    factoryBean.setMisfireInstruction(SimpleTrigger.MISFIRE_INSTRUCTION_RESCHEDULE_NEXT_WITH_REMAINING_COUNT);
    return factoryBean;
  }

  public static CronTriggerFactoryBean createCronTrigger(final JobDetail jobDetail, final String cronExpression) {
    final CronTriggerFactoryBean factoryBean = new CronTriggerFactoryBean();
    factoryBean.setJobDetail(jobDetail);
    factoryBean.setCronExpression(cronExpression);
    // A misfired cron trigger runs once immediately and then returns to its schedule.
    factoryBean.setMisfireInstruction(CronTrigger.MISFIRE_INSTRUCTION_FIRE_ONCE_NOW);
    return factoryBean;
  }

  public static JobDetailFactoryBean createJobDetail(Class jobClass) {
    JobDetailFactoryBean factoryBean = new JobDetailFactoryBean();
    factoryBean.setJobClass(jobClass);
    // Durable so the job stays stored even while no trigger points to it.
    factoryBean.setDurability(true);
    return factoryBean;
  }

  @Bean
  public JobFactory jobFactory(ApplicationContext applicationContext) {
    // The job factory gets the application context so it can build job instances from it.
    SchedulerJobFactory jobFactory = new SchedulerJobFactory();
    jobFactory.setApplicationContext(applicationContext);
    return jobFactory;
  }

  @Bean
  public SchedulerFactoryBean schedulerFactoryBean(ConfigurableEnvironment environment, @Nullable DataSource dataSource, JobFactory jobFactory,
          QuartzProperties quartzProperties, BriletixSettingsService settingsService) throws IOException {
    SchedulerFactoryBean factory = new SchedulerFactoryBean();

    // Job definitions from this run replace any already persisted in the job store.
    factory.setOverwriteExistingJobs(true);
    factory.setAutoStartup(true);
    factory.setJobFactory(jobFactory);

    Properties props = new Properties();

    // Scheduler desabilitado ou sem datasource: será usado em memory.
    if (!environment.getProperty("briletix.scheduler.enabled", Boolean.class, true) || dataSource == null) {
      props.put("spring.quartz.job-store-type", "memory");
    } else {
      factory.setDataSource(dataSource);

      // This is the live map held by QuartzProperties, so the entries added below also stay in
      // that bean.
      Map<String, String> properties = quartzProperties.getProperties();

      // Clustering needs a distinct instance id per node, which the settings service provides.
      properties.put("org.quartz.scheduler.instanceId", settingsService.getIntanceId());
      properties.put("org.quartz.jobStore.isClustered", "true");

      // Without a database the map carries only the instance id, clustering flag and user Quartz
      // properties, with no delegate or store type.
      if (BriletixConfiguration.hasDatabase()) {
        DatabaseDriver dbType = DatabaseSupport.getDatabaseDriver(dataSource);

        // Picks the Quartz SQL dialect delegate for the detected database; any driver not listed
        // uses the standard delegate.
        switch (dbType) {
          case ORACLE:
            properties.put("org.quartz.jobStore.driverDelegateClass", "org.quartz.impl.jdbcjobstore.oracle.OracleDelegate");
            break;
          case POSTGRESQL:
            properties.put("org.quartz.jobStore.driverDelegateClass", "org.quartz.impl.jdbcjobstore.PostgreSQLDelegate");
            break;
          case HSQLDB:
            properties.put("org.quartz.jobStore.driverDelegateClass", "org.quartz.impl.jdbcjobstore.HSQLDBDelegate");
            break;
          case DB2:
          case DB2_AS400:
            properties.put("org.quartz.jobStore.driverDelegateClass", "org.quartz.impl.jdbcjobstore.DB2v8Delegate");
            break;
          case SQLSERVER:
          case JTDS:
            properties.put("org.quartz.jobStore.driverDelegateClass", "org.quartz.impl.jdbcjobstore.MSSQLDelegate");
            // Probes for the Quartz lock table and builds the schema from the Quartz SQL Server
            // script if the query fails.
            try (Connection con = dataSource.getConnection()) {
              try (Statement stm = con.createStatement()) {
                stm.execute("SELECT * FROM [dbo].[QRTZ_LOCKS]"); // Verificando se foi criado o schema das tabelas
                LOGGER.info("SQLServer: Schema de tabelas encontrado.");
              } catch (Exception e) {
                LOGGER.warning("SQLServer: Schema de tabelas não encontrado.");
                StringBuilder sql = new StringBuilder();
                try (BufferedReader is = new BufferedReader(new InputStreamReader(getClass().getClassLoader().getResourceAsStream("org/quartz/impl/jdbcjobstore/tables_sqlServer.sql")))) {
                  while (is.ready()) {
                    String line = is.readLine();
                    // Blank lines and "--#" lines are dropped, and kept lines are appended with no
                    // separator between them.
                    if (!line.isEmpty() && !line.startsWith("--#")) { // comentário -> "--# <numbers>" descartar
                      if (line.equals("GO")) {
                        // Batch separators become semicolons so the whole script runs as one
                        // statement.
                        sql.append(";");
                      } else if (line.contains("enter_db_name_here")) {
                        // For example, with catalog "app", "USE [enter_db_name_here]" becomes "USE
                        // [app]".
                        sql.append(line.replaceAll("enter_db_name_here", con.getCatalog()));
                      } else {
                        sql.append(line);
                      }
                    }
                  }
                }

                try (Statement stm2 = con.createStatement()) {
                  stm2.execute(sql.toString());
                  LOGGER.info("SQLServer: Schema de tabelas criado.");
                }
              }
            } catch (Exception err) {
              // A failed connection, read or script run is only logged, and scheduler creation
              // goes on.
              LOGGER.log(Level.SEVERE, "SQLServer: Schema de tabelas não encontrado ou criado.", err);
            }
            break;
          default:
            properties.put("org.quartz.jobStore.driverDelegateClass", "org.quartz.impl.jdbcjobstore.StdJDBCDelegate");
        }

        properties.put("spring.quartz.job-store-type", "jdbc");
        properties.put("spring.quartz.jdbc.initialize-schema", "always");
        properties.put("spring.quartz.jdbc-store.initialize-schema", "true");
      }

      // Copies every entry into the Properties object that Quartz receives.
      for (String key : properties.keySet()) {
        props.setProperty(key, properties.get(key));
      }
    }

    factory.setQuartzProperties(props);

    // só adiciona triggers caso seja necessário. Se não tiver nenhum, deixa para o spring resolver
    if (listOfTrigger != null && !listOfTrigger.isEmpty()) {
      // Passes the triggers as an array so the scheduler registers them at startup.
      factory.setTriggers(listOfTrigger.toArray(Trigger[]::new));
    }

    return factory;
  }
}
