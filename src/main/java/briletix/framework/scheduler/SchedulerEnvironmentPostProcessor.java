/*
 * Runs before the application context starts. When scheduling is enabled, it writes Quartz store
 * settings into the JVM system properties, choosing a clustered JDBC store when a database is
 * configured and an in-memory store when none is. When scheduling is disabled, nothing is written.
 */
package briletix.framework.scheduler;

import briletix.framework.core.BriletixConfiguration;

import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;

public class SchedulerEnvironmentPostProcessor implements EnvironmentPostProcessor {

  public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
    // The flag defaults to true when the property is absent.
    boolean enabled = environment.getProperty("briletix.scheduler.enabled", Boolean.class, true) == Boolean.TRUE;
    if (enabled) {
      // This map is backed by the JVM system properties, so these entries take effect for later
      // property lookups.
      Map<String, Object> properties = environment.getSystemProperties();
      if (BriletixConfiguration.hasDatabase(environment)) {
        properties.put("spring.quartz.job-store-type", "jdbc");
        properties.put("spring.quartz.jdbc.initialize-schema", "always");
        properties.put("spring.quartz.jdbc-store.initialize-schema", "true");
        properties.put("org.quartz.jobStore.isClustered", "true");
      } else {
        properties.put("spring.quartz.job-store-type", "memory");
      }
    }
  }
}
