/*
 * Exercises the scheduler wiring end to end. Most tests boot ExampleApplication, which binds an
 * in-memory datasource in JNDI, and then inspect the resulting Quartz scheduler's job store,
 * clustering, instance id and stored triggers. The parameterized test instead calls
 * SchedulerConfigurer directly with a mocked DataSource to check which driver delegate is chosen
 * for each database product. The context field holds the running application so that reset can
 * close it. reset also clears system properties and the cached database flag, because both are
 * static and would otherwise leak into the next test.
 */
package briletix.framework.scheduler;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import briletix.framework.core.BriletixConfiguration;
import briletix.framework.core.BriletixDatabaseConfiguration;
import briletix.framework.core.BriletixSettingsService;
import briletix.framework.core.DatabaseSupport;
import briletix.framework.scheduler.example.ExampleApplication;

import java.sql.SQLException;
import java.time.Duration;
import java.util.List;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.hsqldb.jdbc.JDBCDataSource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.quartz.DateBuilder;
import org.quartz.Scheduler;
import org.quartz.SchedulerMetaData;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.jdbcjobstore.StdJDBCDelegate;
import org.quartz.simpl.RAMJobStore;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.quartz.QuartzProperties;
import org.springframework.boot.jdbc.DatabaseDriver;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.scheduling.quartz.LocalDataSourceJobStore;

/**
 * The extension injects CapturedOutput, so a test can wait for the example job's log line on
 * standard out.
 */
@ExtendWith(OutputCaptureExtension.class)
class SchedulerTest {

  /**
   * This is the Quartz property key that is expected to hold the delegate class name matching the
   * detected database.
   */
  private static final String DRIVER_DELEGATE = "org.quartz.jobStore.driverDelegateClass";

  /**
   * Only the last assigned context is closed by reset, so a test that opens two must close the
   * first one itself.
   */
  private ConfigurableApplicationContext context;

  @AfterEach
  void reset() {
    if (context != null)
      context.close();
    // Propriedades de sistema gravadas pelo SchedulerEnvironmentPostProcessor e resposta guardada do BriletixConfiguration
    List.of("spring.quartz.job-store-type", "spring.quartz.jdbc.initialize-schema", "spring.quartz.jdbc-store.initialize-schema",
            "org.quartz.jobStore.isClustered").forEach(System::clearProperty);
    // An empty MockEnvironment lacks briletix.data.enabled, so this stores false and undoes any
    // test that stored true.
    BriletixConfiguration.hasDatabase(new MockEnvironment());
  }

  /**
   * Inicia o exemplo como seu main e devolve o scheduler do SchedulerConfigurer
   */
  private Scheduler start(String... args) throws Exception {
    context = ExampleApplication.start(args);
    // Asking by bean name for a Scheduler returns the object the factory bean produced, not the
    // factory itself.
    return context.getBean("schedulerFactoryBean", Scheduler.class);
  }

  @Test
  void runsJobsInMemoryWithoutDatabase(CapturedOutput output) throws Exception {
    Scheduler scheduler = start();

    assertEquals(RAMJobStore.class, scheduler.getMetaData().getJobStoreClass());
    assertTrue(scheduler.checkExists(TriggerKey.triggerKey("exampleSimpleTrigger")));
    assertTrue(scheduler.checkExists(TriggerKey.triggerKey("exampleCronTrigger")));
    // The test waits instead of sleeping and passes as soon as the simple trigger's firing is
    // logged; the key shows that the trigger sits in the DEFAULT group.
    await().atMost(Duration.ofSeconds(10)).until(() -> output.getOut().contains("fired by trigger DEFAULT.exampleSimpleTrigger"));
  }

  @Test
  void runsClusteredJobsOnJndiDatabase() throws Exception {
    Scheduler scheduler = start("--briletix.data.enabled=true");

    SchedulerMetaData metaData = scheduler.getMetaData();
    assertEquals(LocalDataSourceJobStore.class, metaData.getJobStoreClass());
    // With the database enabled, the JDBC store is expected to run clustered and to use the same
    // instance id that the settings bean generated.
    assertTrue(metaData.isJobStoreClustered());
    assertEquals(context.getBean(BriletixSettingsService.class).getIntanceId(), scheduler.getSchedulerInstanceId());
    // This looks up the JNDI name that start bound, so the query reads the same H2 database the
    // scheduler wrote to.
    DataSource dataSource = (DataSource) new InitialContext().lookup(BriletixDatabaseConfiguration.getBriletixDataSourceName().get());
    // Both example triggers must be present in the Quartz tables, ordered by name, which shows
    // that the schema was created and the triggers were persisted there.
    assertEquals(List.of("exampleCronTrigger", "exampleSimpleTrigger"),
            new JdbcTemplate(dataSource).queryForList("SELECT TRIGGER_NAME FROM QRTZ_TRIGGERS ORDER BY TRIGGER_NAME", String.class));
    // For H2 the expected delegate is the generic StdJDBCDelegate.
    assertEquals(StdJDBCDelegate.class.getName(), context.getBean(QuartzProperties.class).getProperties().get(DRIVER_DELEGATE));
  }

  @Test
  void keepsScheduledJobsWhenRestartedOnExistingSchema() throws Exception {
    // HSQLDB: o script do quartz apaga as tabelas antes de criá-las
    JDBCDataSource dataSource = new JDBCDataSource();
    // A separate in-memory database name keeps this test apart from the H2 database bound by
    // start.
    dataSource.setUrl("jdbc:hsqldb:mem:restart");
    // rebind replaces the entry start may have bound earlier, so the application reads HSQLDB
    // here.
    new InitialContext().rebind(BriletixDatabaseConfiguration.getBriletixDataSourceName().get(), dataSource);
    // run is called directly instead of start, because start would rebind the name back to H2.
    context = SpringApplication.run(ExampleApplication.class, "--briletix.data.enabled=true");
    // A one-off trigger set an hour ahead cannot fire during the test, so it stays stored until
    // after the restart.
    context.getBean("schedulerFactoryBean", Scheduler.class).scheduleJob(TriggerBuilder.newTrigger().withIdentity("oneOff")
            .forJob("exampleJobDetail").startAt(DateBuilder.futureDate(1, DateBuilder.IntervalUnit.HOUR)).build());
    context.close();

    // The second boot runs on the same HSQLDB database, whose Quartz tables already exist.
    context = SpringApplication.run(ExampleApplication.class, "--briletix.data.enabled=true");

    // The trigger added before the restart must survive, so startup on an existing schema must not
    // wipe stored data.
    assertTrue(context.getBean("schedulerFactoryBean", Scheduler.class).checkExists(TriggerKey.triggerKey("oneOff")));
  }

  @Test
  void runsJobsInMemoryWhenDisabled() throws Exception {
    // Disabling the scheduler outweighs an enabled database: the expected store is still in
    // memory.
    Scheduler scheduler = start("--briletix.scheduler.enabled=false", "--briletix.data.enabled=true");

    assertEquals(RAMJobStore.class, scheduler.getMetaData().getJobStoreClass());
  }

  @ParameterizedTest
  @CsvSource({
          "PostgreSQL, org.quartz.impl.jdbcjobstore.PostgreSQLDelegate",
          "Oracle, org.quartz.impl.jdbcjobstore.oracle.OracleDelegate",
          "HSQL Database Engine, org.quartz.impl.jdbcjobstore.HSQLDBDelegate",
          "DB2/LINUXX8664, org.quartz.impl.jdbcjobstore.DB2v8Delegate",
          "Microsoft SQL Server, org.quartz.impl.jdbcjobstore.MSSQLDelegate",
          "MySQL, org.quartz.impl.jdbcjobstore.StdJDBCDelegate"})
  void choosesDriverDelegateForDatabaseKind(String productName, String driverDelegate) throws Exception {
    // Deep stubs let the chained getConnection().getMetaData() call be stubbed in one line, which
    // feeds the product name that DatabaseSupport reads.
    DataSource dataSource = mock(DataSource.class, RETURNS_DEEP_STUBS);
    when(dataSource.getConnection().getMetaData().getDatabaseProductName()).thenReturn(productName);
    MockEnvironment environment = new MockEnvironment().withProperty("briletix.data.enabled", "true");
    // This sets the static database flag to true; reset clears it afterward.
    BriletixConfiguration.hasDatabase(environment);
    QuartzProperties quartzProperties = new QuartzProperties();

    // The call should write the delegate into the QuartzProperties instance passed in, which is
    // then read back.
    new SchedulerConfigurer().schedulerFactoryBean(environment, dataSource, new SchedulerJobFactory(), quartzProperties,
            new BriletixSettingsService());

    // For example, DB2/LINUXX8664 normalizes to DB2 and expects DB2v8Delegate, while MySQL expects
    // the generic StdJDBCDelegate.
    assertEquals(driverDelegate, quartzProperties.getProperties().get(DRIVER_DELEGATE));
  }

  @Test
  void unreadableMetaDataIsUnknownDatabase() throws Exception {
    DataSource dataSource = mock(DataSource.class);
    // Every connection attempt throws, which DatabaseSupport must turn into UNKNOWN instead of
    // propagating.
    when(dataSource.getConnection()).thenThrow(new SQLException("unreachable"));

    assertEquals(DatabaseDriver.UNKNOWN, DatabaseSupport.getDatabaseDriver(dataSource));
  }

}
