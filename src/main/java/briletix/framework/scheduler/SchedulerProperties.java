/*
 * Binds the briletix.scheduler settings; the JNDI data source name defaults to the framework's
 * data source name, read when each instance is created.
 */
package briletix.framework.scheduler;

import briletix.framework.core.BriletixDatabaseConfiguration;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "briletix.scheduler")
@Getter
@Setter
public class SchedulerProperties {

  private boolean enabled = true;

  private String dataSourceName = BriletixDatabaseConfiguration.getBriletixDataSourceName().get();

}
