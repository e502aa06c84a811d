/*
 * Sets up Quartz scheduling on top of the briletixDataSource, falling back to an in-memory job
 * store when that data source is absent. The constructor runs first and writes into the shared
 * QuartzProperties: the job store type, whether the schema script must run, and the clustering
 * settings. The bean methods then read those same properties. One bean runs the schema script
 * through SchedulerDataSourceInitializer, and another builds the scheduler with a driver delegate
 * chosen for the detected database. The database beans are only created when
 * briletix.feature.database is set.
 */
package briletix.framework.scheduler;

import briletix.framework.core.BriletixSettingsService;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Optional;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Trigger;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.quartz.JobStoreType;
import org.springframework.boot.autoconfigure.quartz.QuartzAutoConfiguration;
import org.springframework.boot.autoconfigure.quartz.QuartzDataSource;
import org.springframework.boot.autoconfigure.quartz.QuartzDataSourceInitializer;
import org.springframework.boot.autoconfigure.quartz.QuartzProperties;
import org.springframework.boot.jdbc.DataSourceInitializationMode;
import org.springframework.boot.jdbc.DatabaseDriver;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ResourceLoader;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.MetaDataAccessException;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.scheduling.quartz.SpringBeanJobFactory;
import org.springframework.transaction.PlatformTransactionManager;

@Configuration
public class SchedulerConfiguration extends QuartzAutoConfiguration {

  private static final Log logger = LogFactory.getLog(SchedulerConfiguration.class);

  /**
   * The data source is Optional, so an application without it still starts and gets a memory-only
   * scheduler.
   */
  public SchedulerConfiguration(@Qualifier("briletixDataSource") Optional<DataSource> dataSource, BriletixSettingsService settings,
                                QuartzProperties properties) throws SQLException {
    if (dataSource.isEmpty()) {
      properties.setJobStoreType(JobStoreType.MEMORY);
    } else {
      properties.setJobStoreType(JobStoreType.JDBC);

      // The connection and statement are closed after the probe, and a failure to connect
      // propagates as SQLException, which aborts configuration.
      try (Connection connection = dataSource.get().getConnection();
        Statement statement = connection.createStatement()) {

        // QRTZ_LOCKS serves as a marker for an existing Quartz schema: if the query succeeds, the
        // tables are left alone; if it throws, the schema script is set to run on every start.
        try (ResultSet resultSet = statement.executeQuery("SELECT * FROM QRTZ_LOCKS")) {
          properties.getJdbc().setInitializeSchema(DataSourceInitializationMode.NEVER);
        } catch (SQLException e) {
          // MUST Initialize schema
          properties.getJdbc().setInitializeSchema(DataSourceInitializationMode.ALWAYS);
        }
      }

      // Every node that shares this database registers under its own instance id, and isClustered
      // lets the nodes coordinate through the lock table instead of each firing the same triggers.
      properties.getProperties().put("org.quartz.scheduler.instanceId", settings.getIntanceId());
      properties.getProperties().put("org.quartz.jobStore.isClustered", "true");
    }
  }

  @ConditionalOnProperty(value = "briletix.feature.database")
  @Bean
  public QuartzDataSourceInitializer quartzDataSourceInitializer(
    @Qualifier("briletixDataSource") DataSource dataSource,
    ResourceLoader resourceLoader, QuartzProperties properties) {
    return new SchedulerDataSourceInitializer(dataSource, resourceLoader, properties);
  }

  /**
   * The scheduler takes its name, data source and transaction manager from the briletix beans, so
   * jobs share that database's transactions.
   */
  @ConditionalOnProperty(value = "briletix.feature.database")
  @Bean
  public SchedulerFactoryBean globalScheduler(ObjectProvider<Trigger> triggers,
                                              ApplicationContext applicationContext, BriletixSettingsService settings,
                                              QuartzProperties quartzProperties,
                                              @Qualifier("briletixDataSource") DataSource dataSource,
                                              @Qualifier("briletixTransactionManager") PlatformTransactionManager transactionManager) {

    SchedulerFactoryBean schedulerFactoryBean = new SchedulerFactoryBean();
    // SpringBeanJobFactory with the context lets job instances receive Spring-managed
    // dependencies.
    SpringBeanJobFactory jobFactory = new SpringBeanJobFactory();
    jobFactory.setApplicationContext(applicationContext);
    schedulerFactoryBean.setJobFactory(jobFactory);

    schedulerFactoryBean.setSchedulerName(settings.getApplicationId());
    // Shutdown blocks until running jobs finish rather than interrupting them.
    schedulerFactoryBean.setWaitForJobsToCompleteOnShutdown(true);
    schedulerFactoryBean.setDataSource(dataSource);

    schedulerFactoryBean.setTransactionManager(transactionManager);
    // orderedStream keeps Ordered/@Order precedence among the trigger beans, and an empty provider
    // yields an empty array.
    schedulerFactoryBean.setTriggers(triggers.orderedStream().toArray(Trigger[]::new));

    Properties properties = new Properties();
    // The delegate entry goes into a copy, so the shared QuartzProperties stays free of it.
    properties.putAll(quartzProperties.getProperties());

    String driverDelegateClass;
    try {
      // The JDBC product name is normalised and mapped to a DatabaseDriver. For example, a
      // PostgreSQL database selects PostgreSQLDelegate, while a database with no case here, such
      // as MySQL, falls to StdJDBCDelegate.
      String databaseName = JdbcUtils.commonDatabaseName((String) JdbcUtils.extractDatabaseMetaData(dataSource, DatabaseMetaData::getDatabaseProductName));
      DatabaseDriver databaseDriver = DatabaseDriver.fromProductName(databaseName);
      switch (databaseDriver) {
        case ORACLE:
          driverDelegateClass = "org.quartz.impl.jdbcjobstore.oracle.OracleDelegate";
          break;
        case HSQLDB:
          driverDelegateClass = "org.quartz.impl.jdbcjobstore.HSQLDBDelegate";
          break;
        case SQLSERVER:
        case JTDS:
          driverDelegateClass = "org.quartz.impl.jdbcjobstore.MSSQLDelegate";
          break;
        case POSTGRESQL:
          driverDelegateClass = "org.quartz.impl.jdbcjobstore.PostgreSQLDelegate";
          break;
        case DB2:
        case DB2_AS400:
          driverDelegateClass = "org.quartz.impl.jdbcjobstore.DB2v8Delegate";
          break;
        default:
          driverDelegateClass = "org.quartz.impl.jdbcjobstore.StdJDBCDelegate";
      }
    } catch (MetaDataAccessException e) {
      logger.error("Error detecting driver delegate class", e);
      driverDelegateClass = "org.quartz.impl.jdbcjobstore.StdJDBCDelegate";
    }

    properties.put("org.quartz.jobStore.driverDelegateClass", driverDelegateClass);

    schedulerFactoryBean.setQuartzProperties(properties);

    return schedulerFactoryBean;
  }

  @ConditionalOnProperty(value = "briletix.feature.database")
  @QuartzDataSource
  @Bean
  public DataSource quartzDataSource(@Qualifier("briletixDataSource") DataSource dataSource) {
    return dataSource;
  }
}
