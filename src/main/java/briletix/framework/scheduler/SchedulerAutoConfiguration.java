/*
 * Configures Quartz for the framework by exposing a DataSource looked up through JNDI when
 * briletix.data.enabled is set, and by adjusting the bound QuartzProperties after construction.
 * initialize always writes the instance id into the Quartz property map. Only when a database is
 * configured does it go on to check whether the Quartz tables already exist, turning off schema
 * initialization if they do, and to choose a JDBC driver delegate from the detected database
 * driver. All changes are made in place on the shared QuartzProperties instance.
 */
package briletix.framework.scheduler;

import briletix.framework.core.BriletixConfiguration;
import briletix.framework.core.BriletixSettingsService;
import briletix.framework.core.DatabaseSupport;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import javax.naming.NamingException;
import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.quartz.QuartzDataSource;
import org.springframework.boot.autoconfigure.quartz.QuartzProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.sql.init.DatabaseInitializationMode;
import org.springframework.context.annotation.Bean;
import org.springframework.jndi.JndiObjectFactoryBean;

/**
 * Configuração para o Scheduler
 */
@EnableConfigurationProperties({QuartzProperties.class, SchedulerProperties.class})
@RequiredArgsConstructor
public class SchedulerAutoConfiguration {

  private static final Log logger = LogFactory.getLog(SchedulerAutoConfiguration.class);

  // Final fields are filled by the Lombok-generated constructor, so all three come from Spring
  // injection.
  private final SchedulerProperties schedulerProperties;
  private final QuartzProperties quartzProperties;
  private final BriletixSettingsService settingsService;

  /**
   * Datasource para o quartz
   */
  @QuartzDataSource
  @Bean(name = "quartzDataSource")
  @ConditionalOnProperty("briletix.data.enabled")
  public DataSource quartzDataSource() throws NamingException {
    JndiObjectFactoryBean jndiFactoryBean = new JndiObjectFactoryBean();
    jndiFactoryBean.setJndiName(schedulerProperties.getDataSourceName());
    jndiFactoryBean.setProxyInterface(DataSource.class);
    jndiFactoryBean.setLookupOnStartup(true);
    // Performs the lookup now, since lookupOnStartup is true; getObject returns the object found
    // here.
    jndiFactoryBean.afterPropertiesSet();
    return (DataSource) jndiFactoryBean.getObject();
  }

  @PostConstruct
  @SneakyThrows
  public void initialize() {
    // Adiciona o instanceId nas propriedades do Quartz
    Map<String, String> properties = quartzProperties.getProperties();

    // Each scheduler node gets its id from the settings service rather than from Quartz
    // properties.
    String instanceId = settingsService.getIntanceId();
    properties.put("org.quartz.scheduler.instanceId", instanceId);

    // Without a database, only the instance id is set; the schema mode and delegate keep their
    // configured values.
    if (BriletixConfiguration.hasDatabase() == false)
      return;

    // Runs its own JNDI lookup through the bean method; an unbound name raises NamingException,
    // which @SneakyThrows lets escape unchecked.
    DataSource dataSource = quartzDataSource();

    // Schema do quartz já existe: não deixa o spring boot recriá-lo (os scripts apagam as tabelas)
    try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
      // Only whether the query succeeds matters; the result set is closed unread.
      statement.executeQuery("SELECT * FROM QRTZ_LOCKS").close();
      quartzProperties.getJdbc().setInitializeSchema(DatabaseInitializationMode.NEVER);
    } catch (SQLException e) {
      // Sem schema: o spring boot o cria (spring.quartz.jdbc.initialize-schema)
    }

    // Seta o tipo de driver delegate a partir do tipo de banco acessado
    String delegateClassName = "org.quartz.impl.jdbcjobstore.StdJDBCDelegate";
    // Any driver not matched below keeps StdJDBCDelegate; JTDS and SQLSERVER share one delegate,
    // as do DB2 and DB2_AS400.
    switch (DatabaseSupport.getDatabaseDriver(dataSource)) {
      case JTDS:
      case SQLSERVER:
        delegateClassName = "org.quartz.impl.jdbcjobstore.MSSQLDelegate";
        break;
      case HSQLDB:
        delegateClassName = "org.quartz.impl.jdbcjobstore.HSQLDBDelegate";
        break;
      case ORACLE:
        delegateClassName = "org.quartz.impl.jdbcjobstore.oracle.OracleDelegate";
        break;
      case POSTGRESQL:
        delegateClassName = "org.quartz.impl.jdbcjobstore.PostgreSQLDelegate";
        break;
      case DB2:
      case DB2_AS400:
        delegateClassName = "org.quartz.impl.jdbcjobstore.DB2v8Delegate";
        break;
    }

    // Whenever a database exists, this overwrites any delegate class set in configuration.
    properties.put("org.quartz.jobStore.driverDelegateClass", delegateClassName);
  }

}
