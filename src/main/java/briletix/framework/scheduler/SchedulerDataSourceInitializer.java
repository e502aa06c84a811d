/*
 * Runs the Quartz schema script with the default population settings, except that SQL Server
 * scripts are split into statements on GO lines.
 */
package briletix.framework.scheduler;

import javax.sql.DataSource;

import org.springframework.boot.autoconfigure.quartz.QuartzDataSourceInitializer;
import org.springframework.boot.autoconfigure.quartz.QuartzProperties;
import org.springframework.core.io.ResourceLoader;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

public class SchedulerDataSourceInitializer extends QuartzDataSourceInitializer {

  public SchedulerDataSourceInitializer(DataSource dataSource, ResourceLoader resourceLoader,
                                        QuartzProperties properties) {
    super(dataSource, resourceLoader, properties);
  }

  @Override
  protected void customize(ResourceDatabasePopulator populator) {
    super.customize(populator);

    // The comparison is case-sensitive and depends on the name the parent class resolves for the
    // data source.
    if ("sqlServer".equals(this.getDatabaseName())) {
      populator.setSeparator("GO");
    }
  }
}
